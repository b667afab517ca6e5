/*
 * Runs an action over and over on a Handler, every interval milliseconds (500 by default), from
 * one interval after start() until stop().
 */
package com.mivorio.dev245803.app668938;

import android.os.Handler;

public final class PeriodicTask {
    int interval = 500;

    private boolean scheduled;
    Runnable action;
    Runnable tick;
    Handler handler;

    public PeriodicTask(Runnable action) {
        this.action = action;
        tick = new Runnable() {
            @Override
            public final void run() {
                if (PeriodicTask.this.action != null) {
                    PeriodicTask.this.action.run();
                    // Reposting after each run keeps the loop going, and the gap is measured from
                    // the end of one run.
                    handler.postDelayed(tick, interval);
                }
            }
        };
        // new Handler() binds to the looper of the constructing thread, so ticks run on that
        // thread.
        handler = new Handler();
    }

    public final void start() {
        // Guards against a second call to start() posting a parallel chain of ticks.
        if (!scheduled) {
            handler.postDelayed(tick, interval);
            scheduled = true;
        }
    }

    public final void stop() {
        handler.removeCallbacks(tick);
        scheduled = false;
    }
}
