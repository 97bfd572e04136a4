/*
 * Stand-in for the Facebook SDK 3 Request (a sign-in service, not rebuilt): "me" and "my friends" answered
 * from stubs/accounts.properties for the session's account, off the main thread, the callback on it.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserCallback meCallback;
    private final GraphUserListCallback friendsCallback;

    private Request(Session session, GraphUserCallback meCallback, GraphUserListCallback friendsCallback) {
        this.session = session;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns its RequestAsyncTask; instead of a
     * Graph API call, it reads the data file on a new thread.
     */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Properties data = Session.data();
                final String error = session.isOpened() ? null : "session not open";
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Response response = new Response(error);
                        if (meCallback != null) {
                            meCallback.onCompleted(error == null ? user(data, session.userId) : null, response);
                        } else {
                            List<GraphUser> friends = null;
                            if (error == null) {
                                friends = new ArrayList<GraphUser>();
                                for (String id : data.getProperty("facebook." + session.userId + ".friends", "").split(",")) {
                                    friends.add(user(data, id.trim()));
                                }
                            }
                            friendsCallback.onCompleted(friends, response);
                        }
                    }
                });
            }
        }).start();
    }

    private static GraphUser user(Properties data, final String id) {
        final String name = data.getProperty("facebook." + id + ".name");
        return new GraphUser() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
