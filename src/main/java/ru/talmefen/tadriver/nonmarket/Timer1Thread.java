package ru.talmefen.tadriver.nonmarket;

/**
 * Calls onTick on the main thread once a second, as Timer2Thread does.
 */
class Timer1Thread extends Timer2Thread {
    interface Timer1Callback {
        void onTick();
    }

    Timer1Thread(Timer1Callback callback) {
        super(1000, callback::onTick);
    }
}
