package ru.talmefen.tadriver.nonmarket;

import android.widget.TextView;

/**
 * Shows the seconds left in a TextView, counting down to 0 once a second.
 */
class TimerStrThread extends CountdownToZeroThread {
    TimerStrThread(TextView view, long seconds) {
        super(seconds, new Callback() {
            @Override
            public void tick(long secondsLeft) {
                view.setText(String.valueOf(secondsLeft));
            }

            @Override
            public void finish() {
            }
        });
    }
}
