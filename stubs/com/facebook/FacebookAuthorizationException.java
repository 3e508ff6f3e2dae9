/*
 * Stand-in for the Facebook SDK's FacebookAuthorizationException (a sign-in service, not part of
 * this project).
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
