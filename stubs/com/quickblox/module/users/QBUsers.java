/* Stand-in for the QuickBlox QBUsers (a sign-in service, not rebuilt): nobody is signed in or up here. */
package com.quickblox.module.users;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.users.model.QBUser;

public class QBUsers {

    public static void signIn(String login, String password, QBCallbackImpl callback) {
        // Calls back at once on the calling thread and sends no request.
        callback.onComplete(new Result(false));
    }

    public static void signUp(QBUser user, QBCallbackImpl callback) {
        callback.onComplete(new Result(false));
    }

    public static void signOut(QBCallbackImpl callback) {
        callback.onComplete(new Result(false));
    }
}
