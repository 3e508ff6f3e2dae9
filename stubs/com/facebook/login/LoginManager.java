/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not part of this project).
 * There is no sign-in here: a login ends in onCancel(), unless a test's own call to
 * setSignedInUser has given the user that the service would sign in. Answers arrive on the main
 * thread, as after the SDK's login activity.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static String userId, userEmail;
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    /** For tests only: the user that a login signs in (id, email), or none with a null id. */
    public static void setSignedInUser(String id, String email) {
        userId = id;
        userEmail = email;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.callback = callback;
        callbackManager = manager;
    }

    /**
     * The activity and permissions are ignored here; the Facebook SDK asks the user to grant those
     * permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = callbackManager.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (userId == null) {
                    callback.onCancel();
                } else {
                    AccessToken token = new AccessToken(userId, userEmail);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
