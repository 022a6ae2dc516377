package com.mivorio.dev530702.app1075310;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start and stop (the screens blink their time
 * text with it while paused).
 */
public class BlinkTimer {

    /**
     * The first tick comes 500 ms after start(), not at once, and later ticks follow 500 ms after
     * the previous one ends.
     */
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposts itself, so ticks keep coming until stop() removes the pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running timer changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Stopping a stopped timer changes nothing, and start() works again afterwards.
        handler.removeCallbacks(loop);
    }
}
