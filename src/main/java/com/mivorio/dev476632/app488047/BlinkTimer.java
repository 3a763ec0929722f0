/*
 * Calls a given Runnable on the main thread every 500 milliseconds between start() and stop(),
 * through a private Runnable that posts itself again on a main-looper Handler after each tick.
 */
package com.mivorio.dev476632.app488047;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public final class BlinkTimer {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        public void run() {
            tick.run();
            // Posting again after the tick keeps exactly one post pending at a time. If tick
            // throws, the chain ends.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing any pending post first means a second start() restarts the count instead of
        // running two chains. The first tick comes a full period later, not at once.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
