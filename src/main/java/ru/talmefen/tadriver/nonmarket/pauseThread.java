package ru.talmefen.tadriver.nonmarket;

import android.widget.Button;

/**
 * Blinks the button's text every 500 ms while waiting is on, until interrupted; the caller sets
 * the text back afterwards.
 */
class pauseThread extends Timer2Thread {
    pauseThread(Button button) {
        super(500, blink(button));
    }

    private static Callback blink(Button button) {
        CharSequence text = button.getText();
        return new Callback() {
            private boolean shown = true;

            @Override
            public void onUpdate() {
                shown = !shown;
                button.setText(shown ? text : "");
            }
        };
    }
}
