package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onUpdate on the main thread every periodMs, the first time one period after start,
 * until interrupted; after interrupt() no further update runs.
 */
class Timer2Thread extends Thread {
    interface Callback {
        void onUpdate();
    }

    private final long periodMs;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    Timer2Thread(long periodMs, Callback callback) {
        this.periodMs = periodMs;
        this.callback = callback;
    }

    @Override
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }

    @Override
    public void run() {
        try {
            while (!cancelled) {
                Thread.sleep(periodMs);
                handler.post(() -> {
                    if (!cancelled) callback.onUpdate();
                });
            }
        } catch (InterruptedException ignored) {
        }
    }
}
