/*
 * Stand-in for the ad service: no ad network is built here. The content ad slot stays empty and
 * hidden, and resetting the ads does nothing.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resetAds() {
    }
}
