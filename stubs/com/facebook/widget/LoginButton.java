/*
 * Stand-in for the Facebook SDK 3 LoginButton (a sign-in service, not rebuilt): a plain button that opens
 * this device's session, or closes it when it is open.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.toggleForDevice();
                showState();
            }
        });
    }

    private void showState() {
        Session session = Session.getActiveSession();
        setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
    }

    /**
     * Ignored here, as are the read permissions, which the SDK's button uses when it starts a
     * login.
     */
    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(List<String> permissions) {
    }
}
