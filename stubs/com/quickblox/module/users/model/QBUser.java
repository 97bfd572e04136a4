/* Stand-in for the QuickBlox QBUser (a sign-in service, not rebuilt). */
package com.quickblox.module.users.model;

public class QBUser {

    /**
     * Keeps neither argument, though the SDK's QBUser stores the login and password.
     */
    public QBUser(String login, String password) {
    }
}
