/*
 * Wraps a single startActivity call in a Runnable so that it can be posted and run later. The
 * activity and the intent are held until then.
 */
package com.mivorio.dev476632.app488047;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen from the given activity when run.
 */
public class LaunchRunnable implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public LaunchRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
