/*
 * Application class that holds process-wide SDK settings and a lazily built Google Analytics
 * tracker. Static debug and AppsFlyer flags are set by the host app and read by SDK screens such
 * as AccountBind, which reads the debug flag when it is created. One Tracker is kept per
 * application; whichever of getDefaultTracker or getTracker runs first fixes its property id for
 * the rest of the process. MultiDex is installed when the base context is attached.
 */
package com.dordetor.softstarsdk;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    /**
     * One shared LayoutParams instance, handed out by reference from getMywmParams.
     */
    private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    private static boolean mIsDebug = false, mAppsflyerSwitch = false;
    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Built only on the first call; synchronized so two threads cannot each create a tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-1");
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }

    synchronized public Tracker getTracker(String GameID) {
        // The GameID matters only on the first call that builds the tracker; later calls return
        // the existing tracker whatever GameID they pass, and unknown codes fall back to the
        // default property.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            if (GameID.equals("NAC")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-4");
            } else if (GameID.equals("NAD") || GameID.equals("LAD")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-3");
            } else if (GameID.equals("NAE")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-6");
            } else if (GameID.equals("NAB")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-7");
            } else if (GameID.equals("NAF")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-8");
            } else if (GameID.equals("NAH")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-9");
            } else if (GameID.equals("NAJ")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-10");
            } else if (GameID.equals("NAK")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-11");
            } else if (GameID.equals("NAN")) {
                mTracker = analytics.newTracker("UA-XXXXXXXX-12");
            } else {
                mTracker = analytics.newTracker("UA-XXXXXXXX-1");
            }
            // Unlike getDefaultTracker, automatic activity tracking is not enabled here.
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    public static void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    /**
     * Read when an AccountBind instance is created to choose between the test and live bind
     * endpoints.
     */
    protected static boolean getDebug() {
        return mIsDebug;
    }

    public static void setAppsflyer(boolean isSwitch) {
        mAppsflyerSwitch = isSwitch;
    }

    protected static boolean getAppsflyer() {
        return mAppsflyerSwitch;
    }

    public WindowManager.LayoutParams getMywmParams(){
        return wmParams;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here so the secondary dex files are loaded before other
        // application code runs.
        MultiDex.install(this);
    }

}
