/*
 * Runs a task repeatedly on the main looper. start() schedules a self-reposting tick, stop()
 * removes the pending tick, and the running flag keeps repeated start() calls from adding a second
 * chain.
 */
package com.belnorex.bible.king.james;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread from start() until stop(). The screens use it to
 * blink the elapsed time while playback is paused. A second start() while running changes nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting itself keeps the chain going until stop() removes it. The first run comes
            // only after one full interval.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
