package com.mivorio.dev530702.app1075310;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: it shows no ads and makes no network calls. Only the
 * navigation that waits on an ad still happens.
 */
public class AdManager {

    /** Would load a banner into the container (may be null); shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /**
     * Does nothing, so the screens' lifecycle calls have no effect.
     */
    public static void resume() {
    }

    public static void onActivityStop(Activity activity) {
    }

    /** Would show an interstitial ad first; runs the starter at once. */
    public static void startActivityWithAd(Activity activity, ActivityStarter starter) {
        // Runs synchronously, so the activity is started before startActivityWithAd returns.
        starter.run();
    }
}
