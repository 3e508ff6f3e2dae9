/*
 * Stand-in for Google Analytics' HitBuilders (an analytics service, not part of this project):
 * each builds its hit's parameters.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }

        /**
         * This stub puts the whole product under &pr1 as one string, so a second addProduct
         * replaces the first. Google Analytics instead numbers each added product.
         */
        public ScreenViewBuilder addProduct(Product product) {
            hit.put("&pr1", product.toString());
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            hit.put("&pa", action.toString());
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
