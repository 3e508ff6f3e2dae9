/*
 * Stand-in for Firebase Crash reporting (not part of this project): it logs what it is given.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void log(String message) {
        Log.e("FirebaseCrash", String.valueOf(message));
    }
}
