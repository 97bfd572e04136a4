/*
 * Stand-in for the Facebook SDK 3 Session (a sign-in service, not rebuilt): the login button opens it as this
 * device's Facebook account from stubs/accounts.properties, with that account's access token, or closes it.
 */
package com.facebook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session active;
    static final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();

    final String userId;
    private String accessToken;
    private SessionState state = SessionState.CREATED;

    private Session(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public static Session getActiveSession() {
        return active;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** What the login button does: opens a session for this device's account, or closes the open one and clears its token. */
    public static void toggleForDevice() {
        // The SDK has no such method and opens a session through a login dialog; here the session
        // opens or closes at once, with no permissions asked.
        if (active != null && active.isOpened()) {
            active.accessToken = "";
            active.setState(SessionState.CLOSED);
            return;
        }
        Properties data = data();
        String id = data.getProperty("facebook.device");
        active = new Session(id, data.getProperty("facebook." + id + ".token"));
        active.setState(SessionState.OPENED);
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : callbacks) {
            callback.call(this, newState, null);
        }
    }

    /** The stand-in data file, named by the system property stubs.data. */
    static Properties data() {
        Properties data = new Properties();
        File file = new File(System.getProperty("stubs.data", "stubs/accounts.properties"));
        try (InputStream in = new FileInputStream(file)) {
            data.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data not readable: " + file, e);
        }
        return data;
    }
}
