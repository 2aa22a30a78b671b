/*
 * Runs the task every 500 ms on the main looper: each tick runs it and posts itself again, so one
 * chain lasts until stop() removes the pending tick.
 */
package com.teldeto.deutschrap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady period, from start() until stop().
 */
final class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Keeps a second start() from posting a second, parallel tick chain.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Does nothing while already running.
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
