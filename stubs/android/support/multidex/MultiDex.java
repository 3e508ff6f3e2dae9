/*
 * Stand-in for the Android support library's MultiDex (not served here): on the JVM there is no
 * dex limit, so installing does nothing.
 */
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
