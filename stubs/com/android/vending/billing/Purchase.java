/*
 * Stand-in for the Google Play in-app billing helper's Purchase (a billing service, not part of
 * this project).
 */
package com.android.vending.billing;

public class Purchase {
    private final String sku, orderId, token, packageName, developerPayload;

    public Purchase(String sku, String orderId, String token, String packageName, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.packageName = packageName;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        // This stub always answers the in-app type; the helper's own Purchase keeps the type it
        // was built with.
        return IabHelper.ITEM_TYPE_INAPP;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
