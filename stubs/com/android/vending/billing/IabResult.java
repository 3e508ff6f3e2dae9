/*
 * Stand-in for the Google Play in-app billing helper's IabResult (a billing service, not part of
 * this project): a response code (0 for success) and its message.
 */
package com.android.vending.billing;

public class IabResult {
    private final int response;
    private final String message;

    /**
     * Unlike the real class, this keeps the message without adding a response description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
