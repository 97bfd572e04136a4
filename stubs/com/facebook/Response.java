/* Stand-in for the Facebook SDK 3 Response (a sign-in service, not rebuilt): the error, if any. */
package com.facebook;

public class Response {

    private final String error;

    Response(String error) {
        this.error = error;
    }

    /**
     * Gives a plain message here, where the SDK returns a FacebookRequestError.
     */
    public String getError() {
        return error;
    }
}
