/*
 * Stand-in for the Google Play in-app billing helper (a billing service, not part of this
 * project). Setup succeeds; a purchase flow answers unpaid, the user-cancelled result (-1005),
 * unless a test's own call to givePaidPurchase or giveOwnedPurchase has put a purchase in the
 * store account. Owned purchases stay in the inventory until they are consumed. Answers to the
 * purchase flow arrive on the main thread, as after the store's activity.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final Map<String, String[]> paid = new HashMap<String, String[]>();
    private static final Inventory owned = new Inventory();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the next purchase flow of this item is paid. */
    public static void givePaidPurchase(String sku, String price, String currency, String orderId, String token) {
        paid.put(sku, new String[]{price, currency, orderId, token});
    }

    /** For tests only: the store account already owns this item, not yet consumed. */
    public static void giveOwnedPurchase(Context context, String sku, String price, String currency, String orderId, String token) {
        own(new Purchase(sku, orderId, token, context.getPackageName(), sku), new SkuDetails(price, currency));
    }

    private static void own(Purchase purchase, SkuDetails details) {
        owned.purchases.put(purchase.getSku(), purchase);
        owned.details.put(purchase.getSku(), details);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String payload) {
        IabResult result;
        Purchase purchase = null;
        String[] given = paid.remove(sku);
        if (owned.getPurchase(sku) != null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned");
        } else if (given != null) {
            purchase = new Purchase(sku, given[2], given[3], activity.getPackageName(), payload);
            own(purchase, new SkuDetails(given[0], given[1]));
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        Log.i("IabHelper", "purchase flow of " + sku + ": " + result);
        final IabResult answer = result;
        final Purchase bought = purchase;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(answer, bought);
            }
        });
    }

    /**
     * This always returns false, unlike the real helper, which returns true for its own request
     * code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The listener runs inside this call, as it does in consumeAsync. The real helper works on a
     * background thread and answers later.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        inventory.purchases.putAll(owned.purchases);
        inventory.details.putAll(owned.details);
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean had = owned.purchases.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, had ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(8, "Item not owned: " + purchase.getSku()));
    }

    public void flagEndAsync() {
    }

    public void dispose() {
    }
}
