/*
 * Repeats a caller's Runnable through one Handler bound to the main looper. start() queues the
 * self-reposting tick, each tick runs the task and queues itself again, and stop() removes the
 * queued tick.
 */
package id.pritafen.lagudangdutoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The screens use it
 * to blink the time of a paused track.
 */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * The task runs before the next tick is queued, so each gap is measured from the end of a run,
     * and a task that throws ends the series because the repost is never reached.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a second start restarts them rather than adding another series. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
