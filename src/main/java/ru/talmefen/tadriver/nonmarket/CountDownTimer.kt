package ru.talmefen.tadriver.nonmarket

import android.os.Handler
import android.os.Looper

/**
 * Counts lifetime seconds down once a second, reporting each value on the main thread and 0 at the
 * end. Setting lifetime to 0 ends the count at once; after interrupt() no further callback runs.
 */
class CountDownTimer(@Volatile var lifetime: Int, private val callback: CountDownTimerCallback) : Thread() {
    fun interface CountDownTimerCallback {
        fun onTick(lifetime: Int)
    }

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var cancelled = false

    override fun interrupt() {
        cancelled = true
        super.interrupt()
    }

    private fun post(value: Int) {
        handler.post { if (!cancelled) callback.onTick(value) }
    }

    override fun run() {
        try {
            while (lifetime > 0) {
                post(lifetime)
                sleep(1000)
                lifetime = (lifetime - 1).coerceAtLeast(0)
            }
        } catch (e: InterruptedException) {
            return
        }
        post(0)
    }
}
