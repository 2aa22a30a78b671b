// Stand-in for the ad service, which is not part of this build: it loads no ad, so the screens
// run with their ad layout left empty.
package com.teldeto.deutschrap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: loading an ad into the given layout and restarting the ads do
 * nothing.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void restart() {
    }
}
