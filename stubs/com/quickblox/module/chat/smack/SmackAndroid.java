/* Stand-in for QuickBlox's SmackAndroid: the served Smack reads its set-up from its own jars, so nothing to do. */
package com.quickblox.module.chat.smack;

import android.content.Context;

public class SmackAndroid {

    public static SmackAndroid init(Context context) {
        return new SmackAndroid();
    }

    public void onDestroy() {
    }
}
