/* Stand-in for the Facebook SDK 3 ProfilePictureView (a sign-in service, not rebuilt): a plain grey view. */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setCropped(boolean cropped) {
    }

    /**
     * Ignored, whereas the SDK's view downloads and shows this profile's picture.
     */
    public void setProfileId(String profileId) {
    }
}
