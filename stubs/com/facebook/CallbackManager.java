/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not part of this project):
 * it holds the login callback that LoginManager answers.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public FacebookCallback<LoginResult> callback;

    /** No sign-in activity runs here, so no result is ever handled. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
