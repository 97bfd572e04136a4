/* Stand-in for the QuickBlox Result (a sign-in service, not rebuilt). */
package com.quickblox.core.result;

public class Result {

    private final boolean success;

    public Result(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
