/*
 * Runs the countdown on its own thread with a one-second sleep between ticks, and posts every
 * callback through one Handler on the main looper, so the callbacks arrive in order.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts whole seconds down to zero on the main thread: tick(seconds), tick(seconds - 1), ...
 * tick(0) one second apart, then finish(). After interrupt() no further callback runs.
 */
class CountdownToZeroThread extends Thread {
    interface Callback {
        void tick(long t);

        void finish();
    }

    private final long seconds;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    CountdownToZeroThread(long seconds, Callback callback) {
        this.seconds = seconds;
        this.callback = callback;
    }

    @Override
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }

    private void post(Runnable r) {
        handler.post(() -> {
            // The flag is checked when the posted task runs, not when it is posted, so tasks
            // already queued before interrupt() are dropped as well.
            if (!cancelled) r.run();
        });
    }

    @Override
    public void run() {
        try {
            // With seconds at 0 or below, the loop is skipped and tick(0) and finish() are posted
            // at once.
            for (long t = seconds; t > 0; t--) {
                final long left = t;
                post(() -> callback.tick(left));
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // An interrupt during sleep leaves without posting tick(0) or finish().
            return;
        }
        post(() -> callback.tick(0));
        post(callback::finish);
    }
}
