/*
 * A background thread plays the driver's notification sounds one at a time from a queue. Public
 * methods such as notifyCommon or orderFinished enqueue a MessageInfo; finish-order, receipt and
 * autotake messages go to the head of the queue. run takes each message, loads its sound into the
 * single MediaPlayer, sets the music stream volume, starts playback and blocks on a condition
 * until the completion listener signals. That listener restores the saved volume and, for a
 * finished order, first chains the remaining clips of the sequence. The constructor calls
 * reloadNotificationSounds once; until it succeeds, common and important messages are skipped.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

internal class SoundNotifyThread(val context: Context, val sPref: SharedPreferences, val callbacks: Callbacks) : Thread() {
    /**
     * Consulted by setVolume only for messages that do not force full volume; true lowers the
     * stream to a fifth of its maximum.
     */
    interface Callbacks {
        fun shouldBeSilent(): Boolean
    }
    private val mAudioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val saySum = SaySum()

    /**
     * Milliseconds of the last call that actually enqueued an important message; stays -1 until
     * one does.
     */
    var lastImportantNotification: Long = -1L
        private set
    /**
     * Milliseconds of the last call that actually enqueued a common message; stays -1 until one
     * does.
     */
    var lastCommonNotification: Long = -1L
        private set
    private enum class MessageType {
        COMMON,
        IMPORTANT,
        COUNTER,
        COUNTER_TAKEN,
        NOTIFIED,
        FINISH_ORDER,
        REMIND_NEXT,
        REMIND_ORDER_CHANGED,
        CLIENTS_APP_SHARE,
        RECEIPT,
        AUTOTAKE
    }

    /**
     * sum, saySum and currency are read only for FINISH_ORDER. Data-class equality compares all
     * fields, so any IMPORTANT message with default fields equals importantMsg.
     */
    private data class MessageInfo(
        var type: MessageType,
        val sum: Float = 0f,
        val saySum: Boolean = false, // true - Say Total Sum, false - say Thank You only
        val currency: String = "RUR"
    )
    /**
     * Shared instances are reused for every call, so the same object may sit in the queue several
     * times.
     */
    private val commonMsg = MessageInfo(MessageType.COMMON)
    private val importantMsg = MessageInfo(MessageType.IMPORTANT)
    private val counterMsg = MessageInfo(MessageType.COUNTER)
    private val counterTakenMsg = MessageInfo(MessageType.COUNTER_TAKEN)
    private val notifiedMsg = MessageInfo(MessageType.NOTIFIED)
    private val remindNextMsg = MessageInfo(MessageType.REMIND_NEXT)
    private val remindOrderChangedMsg = MessageInfo(MessageType.REMIND_ORDER_CHANGED)
    private val receiptMsg = MessageInfo(MessageType.RECEIPT)
    private val clientsAppShareMsg = MessageInfo(MessageType.CLIENTS_APP_SHARE)
    private val autotakeMsg = MessageInfo(MessageType.AUTOTAKE)

    /**
     * Unbounded deque: put appends to the tail, putFirst jumps ahead of all waiting messages, and
     * take blocks run while it is empty.
     */
    private val messages = LinkedBlockingDeque<MessageInfo>()

    /**
     * Pairs the await after start in run with the signal in the completion listener, so only one
     * clip plays at a time.
     */
    private val messagesLock = ReentrantLock()
    private val messagesCondition: Condition = messagesLock.newCondition()
    private var mp: MediaPlayer? = null

    private var commonUri: Uri? = null
    private var importantUri: Uri? = null
    /**
     * Fixed bundled clips, each resolved once from the package name and a raw resource id.
     */
    private val clientNotifiedUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.client_notified)
    private val counterOrderUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.counter_order)
    private val counterOrderTakenUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.counter_order_taken)
    private val remindNextUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.remind_next_order)
    private val remindOrderChangedUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.remind_order_changed)
    private val receiptUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.cashier)
    private val clientsAppShareUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.clientsapp_auto_share)
    private val autotakeUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.autotake)

    /**
     * Saved by setVolume before each clip and written back by the completion listener.
     */
    private var originalVolume = 0
    /**
     * isSumMode, sumSounds and currentSoundInd describe a finish-order sequence; currentSoundInd
     * is the index of the next id to load, not the one playing.
     */
    private var isSumMode = false
    private var sumSounds: ArrayList<Int>? = null
    private var currentSoundInd = 0
    /**
     * Type of the clip now playing, null between clips; cancelAutotake reads it.
     */
    private var currentMessageType: MessageType? = null

    init {
        mp = MediaPlayer()
        reloadNotificationSounds()
        // In sum mode, it loads and starts the next id while any remain and returns without
        // signalling, so run keeps waiting. With three ids, it chains clips two and three and
        // signals only after the third ends.
        mp!!.setOnCompletionListener {
            if (isSumMode && currentSoundInd < sumSounds!!.size && setNextInSum()) {
                try {
                    mp!!.prepare()
                    mp!!.start()
                    return@setOnCompletionListener
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // Restored before signalling, so the next setVolume saves the user's own level rather
            // than the raised one.
            setOriginalVolume()
            currentMessageType = null
            // сигнализируем о завершении воспроизведения сигнала
            messagesLock.lock()
            try {
                messagesCondition.signal()
            } finally {
                messagesLock.unlock()
            }
        }
    }

    /**
     * Saves the current music volume, then sets the target. It is the maximum when
     * NotificationUseDefaultVolume is true, its default; otherwise NotificationVolume is scaled
     * against 7. With a maximum of 15 and a setting of 3, the target is (15*3/7).toInt() = 6. If
     * allowToUseMaxVolume is false and the callback asks for silence, the level is 20% of the
     * maximum, 3 for 15.
     */
    private fun setVolume(allowToUseMaxVolume: Boolean) {
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val volumeLevel = if (sPref.getBoolean("NotificationUseDefaultVolume", true)) max else
        {
            val volume = sPref.getInt("NotificationVolume", 7).toDouble()
            (max * volume / 7).toInt()
        }
        if (!allowToUseMaxVolume && callbacks.shouldBeSilent()) mAudioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.2).toInt(),
            0
        ) else mAudioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            volumeLevel,
            0
        )
    }

    private fun setOriginalVolume() {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)
    }

    /**
     * Loads sumSounds[currentSoundInd] and advances the index; false means the source could not be
     * set. Callers check that the index is in range. With sumSounds null, it does nothing and
     * returns true.
     */
    private fun setNextInSum(): Boolean {
        if (sumSounds != null) {
            val uri = Uri.parse("android.resource://" + context.packageName + "/" + sumSounds!![currentSoundInd])
            currentSoundInd++
            try {
                mp!!.reset()
                mp!!.setDataSource(context, uri)
            } catch (e: IOException) {
                return false
            }
        }
        return true
    }

    /**
     * Each branch resets the player, sets the source and decides whether full volume is forced.
     * COMMON and IMPORTANT are skipped while their URI is null.
     */
    override fun run() {
        var info: MessageInfo
        var forceMaxVolume = false
        try {
            while (!this.isInterrupted) {
                // Blocks until a message arrives; an interrupt here throws and ends the loop.
                info = messages.take()
                try {
                    // Cleared for every message so the completion listener chains clips only after
                    // FINISH_ORDER.
                    isSumMode = false
                    when (info.type) {
                        MessageType.COMMON -> {
                            if (commonUri == null) {
                                continue
                            }
                            mp!!.reset()
                            mp!!.setDataSource(context, commonUri!!)
                            forceMaxVolume = false
                        }
                        MessageType.IMPORTANT -> {
                            if (importantUri == null) {
                                continue
                            }
                            mp!!.reset()
                            mp!!.setDataSource(context, importantUri!!)
                            forceMaxVolume = false
                        }
                        MessageType.COUNTER -> {
                            mp!!.reset()
                            mp!!.setDataSource(context, counterOrderUri)
                            forceMaxVolume = true
                        }
                        MessageType.REMIND_NEXT -> {
                            mp!!.reset()
                            mp!!.setDataSource(context, remindNextUri)
                            forceMaxVolume = true
                        }
                        MessageType.REMIND_ORDER_CHANGED -> {
                            mp!!.reset()
                            mp!!.setDataSource(context, remindOrderChangedUri)
                            forceMaxVolume = true
                        }
                        MessageType.RECEIPT -> {
                            mp!!.reset()
                            mp!!.setDataSource(context, receiptUri)
                            forceMaxVolume = false
                        }
                        MessageType.COUNTER_TAKEN -> {
                            mp!!.reset()
                            mp!!.setDataSource(context, counterOrderTakenUri)
                            forceMaxVolume = true
                        }
                        MessageType.NOTIFIED -> {
                            mp!!.reset()
                            mp!!.setDataSource(context, clientNotifiedUri)
                            forceMaxVolume = true
                        }
                        MessageType.FINISH_ORDER -> {
                            isSumMode = true
                            // "Thank you for a trip" first, then the total sum if it should be said
                            sumSounds = if (info.saySum && info.sum > 0) saySum.num2str(info.sum, info.currency) else ArrayList()
                            if (info.saySum && info.sum > 0) sumSounds?.add(0, R.raw.total_sum)
                            sumSounds!!.add(0, R.raw.thank_you_for_a_trip)
                            currentSoundInd = 0
                            forceMaxVolume = true
                            // Loads the first id; if that fails, the message is dropped before
                            // prepare.
                            if (!setNextInSum()) continue
                        }
                        MessageType.CLIENTS_APP_SHARE -> {
                            mp!!.reset()
                            mp!!.setDataSource(context, clientsAppShareUri)
                            forceMaxVolume = true
                        }
                        MessageType.AUTOTAKE -> {
                            mp!!.reset()
                            mp!!.setDataSource(context, autotakeUri)
                            forceMaxVolume = true
                        }
                    }
                    // prepare() is synchronous. If the sound cannot be loaded or prepared, the
                    // message is skipped and nothing waits for a completion.
                    mp!!.prepare()
                } catch (ignored: Exception) {
                    continue
                }
                // Set only after a successful prepare, so cancelAutotake sees AUTOTAKE only while
                // that clip is loaded.
                currentMessageType = info.type
                setVolume(forceMaxVolume)
                mp!!.isLooping = false
                messagesLock.lock()
                try {
                    // The lock is held from start(), so the completion listener cannot signal
                    // before await() is waiting, however short the clip. await() releases the
                    // lock while waiting and returns once the completion listener signals.
                    mp!!.start()
                    messagesCondition.await()
                } finally {
                    messagesLock.unlock()
                }
            }
        } catch (e: InterruptedException) {
            // An interrupt while taking or awaiting leaves the loop; the player is released after
            // the loop in both cases.
            e.printStackTrace()
        }
        mp!!.release()
    }

    /**
     * Queues only when nothing is waiting, so common sounds never pile up. The clip already taken
     * by run is not in the queue, so it does not block this. The timestamp changes only when a
     * message is queued.
     */
    fun notifyCommon() {
        try {
            if (messages.isEmpty()) {
                messages.put(commonMsg)
                lastCommonNotification = System.currentTimeMillis()
            }
        } catch (ignored: InterruptedException) {
        }
    }

    fun notifyImportant() {
        try {
            // Only a waiting IMPORTANT message suppresses this one; one already playing has left
            // the queue.
            if (messages.any { it == importantMsg }) return
            messages.put(importantMsg)
            lastImportantNotification = System.currentTimeMillis()
        } catch (ignored: InterruptedException) {
        }
    }

    /**
     * Appended to the tail; each call queues one more play, at full volume.
     */
    fun clientNotified() {
        try {
            messages.put(notifiedMsg)
        } catch (ignored: InterruptedException) {
        }
    }

    fun counterOrder() {
        try {
            messages.put(counterMsg)
        } catch (ignored: InterruptedException) {
        }
    }

    fun counterOrderTaken() {
        try {
            messages.put(counterTakenMsg)
        } catch (ignored: InterruptedException) {
        }
    }

    /**
     * A fresh message is built because it carries the sum. putFirst places it before all waiting
     * messages but does not cut off the clip now playing.
     */
    fun orderFinished(sum: Float, currency: String, say_sum: Boolean) {
        try {
            messages.putFirst(MessageInfo(MessageType.FINISH_ORDER, sum, say_sum, currency))
        } catch (ignored: InterruptedException) {
        }
    }

    fun remindNextOrder() {
        try {
            messages.put(remindNextMsg)
        } catch (ignored: InterruptedException) {
        }
    }

    fun remindOrderChanged() {
        try {
            messages.put(remindOrderChangedMsg)
        } catch (ignored: InterruptedException) {
        }
    }

    fun receipt() {
        try {
            // Jumps the queue like orderFinished; of two head insertions, the later one plays
            // first.
            messages.putFirst(receiptMsg)
        } catch (ignored: InterruptedException) {
        }
    }

    fun clientsappAutoShareSound(sound: String) {
        try {
            // Appended to the tail and played at full volume.
            messages.put(clientsAppShareMsg)
        } catch (ignored: InterruptedException) {
        }
    }

    fun autotake() {
        try {
            // Placed at the head so it plays right after the current clip, at full volume.
            messages.putFirst(autotakeMsg)
        } catch (ignored: InterruptedException) {
        }
    }

    /**
     * Cuts a playing autotake clip short by seeking to its end; for any other type, or when
     * nothing is playing, it does nothing.
     */
    fun cancelAutotake() {
        if (currentMessageType == MessageType.AUTOTAKE && mp!!.isPlaying) {
            mp!!.seekTo(mp!!.duration)
        }
    }

    /**
     * Ids above 12 fall back to 1 for common and 2 for important. An id of -1 selects the stored
     * URI string, unless that string is empty, in which case the default id is used. Any other id
     * maps to raw resource notify<id>, so notification_id 5 gives notify5. On any exception, a
     * toast is shown and the URIs keep their previous values.
     */
    fun reloadNotificationSounds() {
        try {
            var commonId = sPref.getInt("notification_id", 1)
            if (commonId > 12) commonId = 1
            var importantId = sPref.getInt("notification_near_id", 2)
            if (importantId > 12) importantId = 2
            var commonUriText: String = sPref.getString("notification_uri", "") ?: ""
            if (commonId == -1 && commonUriText.isEmpty()) commonId = 1
            commonUri = if (commonId == -1) Uri.parse(commonUriText)
            else Uri.parse("android.resource://" + context.packageName + "/"
                    + context.resources.getIdentifier("notify$commonId", "raw", context.packageName))
            var importantUriText: String = sPref.getString("notification_near_uri", "") ?: ""
            if (importantId == -1 && importantUriText.isEmpty()) importantId = 2
            importantUri = if (importantId == -1) Uri.parse(importantUriText)
            else  Uri.parse("android.resource://" + context.packageName + "/"
                    + context.resources.getIdentifier("notify$importantId", "raw", context.packageName))
        } catch (e: Exception) {
            Toast.makeText(context.applicationContext, "Notification sound load error", Toast.LENGTH_LONG).show()
        }
    }

}
