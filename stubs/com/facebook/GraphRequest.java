/*
 * Stand-in for the Facebook SDK's GraphRequest (a sign-in service, not part of this project): the
 * "me" request answers the signed-in user's id and email while its token is the current one, and
 * an invalid-token error otherwise, on the main thread as the SDK does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Parameters are ignored here: the answer holds id and email whatever fields are asked for,
     * unlike the real SDK.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (token == null || token != AccessToken.current) {
                    callback.onCompleted(null, new GraphResponse(
                            new FacebookRequestError(190, 460, "Error validating access token")));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    me.put("id", token.userId);
                    me.put("email", token.email);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}
