/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project): only
 * UnitySendMessage, which records each message for the start example and the tests, and logs it.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message sent to the game's scripts, as "object|method|message". */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String object, String method, String message) {
        messages.add(object + "|" + method + "|" + message);
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
