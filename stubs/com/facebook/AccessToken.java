/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service, not part of this project): the
 * token of the user that the stand-in LoginManager signed in, until it logs out.
 */
package com.facebook;

public class AccessToken {
    static AccessToken current;
    final String userId;
    final String email;

    public AccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
