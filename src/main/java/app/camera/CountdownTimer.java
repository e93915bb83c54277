/*
 * Schedules ticks on the main looper, the first one interval after construction. Each tick
 * decrements remaining, and onDone runs on the tick that brings it to zero. A count of 3 at 1000
 * ms calls onDone about 3 s after construction. A count of 0 or 1 calls it after a single
 * interval.
 */
package app.camera;

import android.os.Handler;
import android.os.Looper;

import app.scan.DepositModel;

/**
 * Counts down from count, one tick per interval on the main thread, and then calls onDone.
 */
public class CountdownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int intervalMs;
    private final DepositModel.DepositCallback onDone;
    private int remaining;
    private boolean cancelled;

    public CountdownTimer(int count, int intervalMs, DepositModel.DepositCallback onDone) {
        this.remaining = count;
        this.intervalMs = intervalMs;
        this.onDone = onDone;
        handler.postDelayed(this::tick, intervalMs);
    }

    private void tick() {
        if (cancelled) {
            return;
        }
        // Pre-decrement: remaining shows the ticks still to come after this one, and the next tick
        // is scheduled only while that is above zero.
        if (--remaining > 0) {
            handler.postDelayed(this::tick, intervalMs);
        } else {
            onDone.onComplete();
        }
    }

    public void cancel() {
        // The flag stops a tick that is already running or dequeued. Removing the callbacks drops
        // the pending one; the handler is private, so only this timer's posts are removed.
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
    }

    public int remaining() {
        return remaining;
    }
}
