package com.mivorio.dev476632.app488047;

import android.app.Activity;

/**
 * Stand-in for the ad and analytics services the screens report to; those services are not part
 * of this app, so these calls reach nothing.
 */
public final class ActivityCleanup {

    private ActivityCleanup() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
