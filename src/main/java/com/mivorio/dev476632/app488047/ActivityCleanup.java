/*
 * Gives the screens static hooks around launching, ads and lifecycle; launch runs the caller's
 * Runnable at once on the calling thread, and every other hook returns without doing anything.
 */
package com.mivorio.dev476632.app488047;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics services the screens report to; those services are not part
 * of this app, so these calls reach nothing: no ad is loaded or shown, and the screens' analytics
 * names are sent nowhere.
 */
public final class ActivityCleanup {

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private ActivityCleanup() {
    }

    /** Runs the launch at once; no ad is shown before it. */
    public static void launch(Activity activity, Runnable launcher) {
        launcher.run();
    }

    /** Loads no ad: the layout stays empty and hidden, as the frame gives it. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /**
     * Has no effect, so callers may call it at any time, any number of times.
     */
    public static void cleanup() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
