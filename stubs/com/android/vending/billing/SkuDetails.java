/*
 * Stand-in for the Google Play in-app billing helper's SkuDetails (a billing service, not part of
 * this project): the price of an item as the store shows it ("NT$30") and its currency ("TWD").
 */
package com.android.vending.billing;

public class SkuDetails {
    private final String price;
    private final String currencyCode;

    public SkuDetails(String price, String currencyCode) {
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
