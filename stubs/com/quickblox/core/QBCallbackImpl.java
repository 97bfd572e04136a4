/* Stand-in for the QuickBlox QBCallbackImpl (a sign-in service, not rebuilt). */
package com.quickblox.core;

import com.quickblox.core.result.Result;

public class QBCallbackImpl {

    public void onComplete(Result result) {
    }
}
