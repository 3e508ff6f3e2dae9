/*
 * Stand-in for Google Analytics' ecommerce ProductAction (an analytics service, not part of this
 * project).
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.Map;
import java.util.TreeMap;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";
    private final Map<String, Object> fields = new TreeMap<String, Object>();

    public ProductAction(String action) {
        fields.put("action", action);
    }

    public ProductAction setTransactionId(String id) {
        fields.put("id", id);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        fields.put("affiliation", affiliation);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        fields.put("revenue", revenue);
        return this;
    }

    public String toString() {
        return fields.toString();
    }
}
