/* Stand-in for the Facebook SDK 3 SessionState (a sign-in service, not rebuilt). */
package com.facebook;

public enum SessionState {
    /**
     * Has only three states, while the SDK also has OPENING, CREATED_TOKEN_LOADED,
     * OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED.
     */
    CREATED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
