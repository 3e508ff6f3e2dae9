/*
 * Stand-in for the AppsFlyer SDK's event names (an analytics service, not part of this project).
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
