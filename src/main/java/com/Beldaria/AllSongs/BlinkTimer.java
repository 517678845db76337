/*
 * Repeats a task on the main thread: start() posts a tick half a second out, each tick runs the
 * task and reposts itself, and stop() removes the pending tick.
 */
package com.Beldaria.AllSongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the UI thread every half second between start() and stop(). */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.task.run();
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Without this guard a second start() would post a second chain of ticks, running the task
        // twice per interval.
        if(!this.running) {
            this.running = true;
            this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
