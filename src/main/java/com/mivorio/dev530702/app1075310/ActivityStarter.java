/*
 * Defers an activity launch: it holds an activity and an intent, and running it calls
 * startActivity with that intent, which is how AdManager.startActivityWithAd launches the next
 * screen.
 */
package com.mivorio.dev530702.app1075310;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdManager.startActivityWithAd.
 */
public class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
