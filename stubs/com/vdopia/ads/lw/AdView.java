/* Stand-in for the Vdopia ads AdView (an ad service, not rebuilt): an empty view that loads no ad. */
package com.vdopia.ads.lw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
