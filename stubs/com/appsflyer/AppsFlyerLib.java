/*
 * Stand-in for the AppsFlyer SDK (an analytics service, not part of this project): it logs what it
 * is given.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCurrencyCode(String currencyCode) {
        Log.i("AppsFlyer", "currency " + currencyCode);
    }

    public void setCustomerUserId(String id) {
        Log.i("AppsFlyer", "customer " + id);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "event " + eventName + " " + eventValues);
    }
}
