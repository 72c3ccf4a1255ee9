/*
 * Posts an update message to a main-looper handler every 500 ms, and one finish message once
 * interrupted. The handler maps what 0 to onUpdate and any other value to onFinish, so the
 * callback always runs on the main thread.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * A thread that waits and notifies the listener to update its UI.
 */
class ProgressUpdateThread extends Thread {
    interface Callback {
        void onUpdate();
        void onFinish();
    }

    private static class myHandler extends Handler {
        private final ProgressUpdateThread.Callback callback;

        myHandler(ProgressUpdateThread.Callback callback){
            super(Looper.getMainLooper());
            this.callback = callback;
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) this.callback.onUpdate();
            else this.callback.onFinish();
        }
    }

    private final myHandler handler;

    ProgressUpdateThread(Callback callback) {
        handler = new myHandler(callback);
    }

    @Override
    public void run() {
        // An interrupt during sleep throws and breaks out; an interrupt between sleeps ends the
        // loop at this check. Either way one finish message follows.
        while (!isInterrupted()) {
            try {
                handler.sendEmptyMessage(0);
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        handler.sendEmptyMessage(1);
    }
}
