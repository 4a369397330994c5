/*
 * Stand-in for the Facebook SDK (Graph API error; a sign-in service that can't be had here).
 */
package com.facebook;

public class FacebookRequestError {

    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
