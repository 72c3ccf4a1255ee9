/*
 * Turns one floating action button into a download, play and pause control for a single record,
 * with a loading spinner and a countdown label. A click goes to listenRecordClick, which branches
 * on recordPlayingState: from UNLOADED or ERROR, loadRecord starts GetRecordThread. When the
 * download is reported, the callback prepares the shared MediaPlayer from the cache directory. The
 * prepared listener then either starts playback or waits paused, and swaps the spinner for the
 * timer. While playing, a ProgressUpdateThread ticks the timer on the main thread until completion
 * or destroy stops it. setRecord has to supply the id before the load, and destroy ends use of the
 * player.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A delegate for Loading and Playing a record(speech)
 */
class PlayRecordButtonDelegate {
    /**
     * UNLOADED and ERROR both make the next click download again, LOADING makes clicks do nothing,
     * and PLAYING and PAUSED toggle playback.
     */
    enum RecordPlayingState { UNLOADED, LOADING, PLAYING, PAUSED, ERROR }

    private final FloatingActionButton playButton;
    private final TextView tvProgressTimer;
    private final ProgressBar pbRecordLoading;
    private final ConstraintLayout constraintLayout;
    private final ArrayList<String> IP;
    private final Context context;
    private final MediaPlayer mediaPlayer;
    /**
     * Starts as UNLOADED, so the first click downloads rather than plays.
     */
    private RecordPlayingState recordPlayingState = RecordPlayingState.UNLOADED;

    /**
     * Set only by setRecord; recordId is read when loadRecord builds the download thread, and
     * autostart is read when the player becomes prepared.
     */
    private long recordId;
    private boolean autostart;


    /**
     * @param playButton The button that loads, plays and pauses the record.
     * @param tvProgressTimer The timer that shows the remaining playing time.
     * @param pbRecordLoading The progress bar that is shown while record is loading.
     * @param constraintLayout A {@link ConstraintLayout} that contains {@code pbRecordLoading} and {@code tvProgressTimer}. If null, then the
     *                         visibility of these views is changed directly.
     * @param IP Server addresses passed to the record download thread.
     * @param context The context used for downloading, playing and toasts.
     */
    PlayRecordButtonDelegate(final FloatingActionButton playButton, @Nullable final TextView tvProgressTimer,
                             @Nullable final ProgressBar pbRecordLoading, @Nullable final ConstraintLayout constraintLayout,
                             final ArrayList<String> IP, final Context context) {
        this.playButton = playButton;
        this.tvProgressTimer = tvProgressTimer;
        this.pbRecordLoading = pbRecordLoading;
        this.constraintLayout = constraintLayout;
        this.IP = IP;
        this.context = context;

        playButton.setOnClickListener(v -> listenRecordClick());

        // One player serves every record; it is reset before each new data source and released
        // only in destroy.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            // autostart is read at prepare time, so its value then decides the outcome, not its
            // value when loadRecord ran.
            if (autostart) {
                mp.start();
                recordPlayingState = RecordPlayingState.PLAYING;
                // An updater left running by a pause carries on for the new record.
                if (progressUpdateThread == null) {
                    progressUpdateThread = new ProgressUpdateThread(progressUpdateCallback);
                    progressUpdateThread.start();
                }
                playButton.setImageResource(R.drawable.ic_pause_material);
            } else {
                recordPlayingState = RecordPlayingState.PAUSED;
                if (tvProgressTimer != null) {
                    // Shows the full length while paused, e.g. 125000 ms gives 125 s, which is 2
                    // minutes and 5 seconds, shown as "2:05".
                    int duration = mediaPlayer.getDuration() / 1000;
                    int minutes = duration / 60;
                    int seconds = duration % 60;
                    tvProgressTimer.setText(String.format(Locale.getDefault(), "%01d:%02d", minutes, seconds));
                }
            }
            // With a constraintLayout, visibility goes through a ConstraintSet cloned from that
            // layout, so only these two views change and the rest of the constraints are reapplied
            // as they were.
            if (pbRecordLoading != null || tvProgressTimer != null) {
                if (constraintLayout != null) {
                    ConstraintSet cset = new ConstraintSet();
                    cset.clone(constraintLayout);

                    if (pbRecordLoading != null) cset.setVisibility(pbRecordLoading.getId(), View.GONE);
                    if (tvProgressTimer != null) cset.setVisibility(tvProgressTimer.getId(), View.VISIBLE);
                    cset.applyTo(constraintLayout);
                } else {
                    if (pbRecordLoading != null) pbRecordLoading.setVisibility(View.GONE);
                    if (tvProgressTimer != null) tvProgressTimer.setVisibility(View.VISIBLE);
                }
            }
        });
        // Rewinding to 0 makes the next tap replay from the start; joining the updater lets it
        // post its finish message, which resets the label. Clearing the field lets a later start
        // create a new thread.
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.seekTo(0);
            if (progressUpdateThread != null) {
                progressUpdateThread.interrupt();
                try {
                    progressUpdateThread.join();
                    progressUpdateThread = null;
                } catch (InterruptedException ignored) {}
            }
            recordPlayingState = RecordPlayingState.PAUSED;
            playButton.setImageResource(R.drawable.ic_play_arrow);
        });
    }

    /**
     * Non-null while an updater runs; both start paths check it so only one updater is created at
     * a time.
     */
    private ProgressUpdateThread progressUpdateThread;
    /**
     * Both methods run on the main looper. The player calls can throw IllegalStateException when
     * the player is not in a usable state, such as after release; that tick is then skipped.
     */
    private final ProgressUpdateThread.Callback progressUpdateCallback = new ProgressUpdateThread.Callback() {
        @Override
        public void onUpdate() {
            try {
                // Remaining time, e.g. duration 125000 ms and position 30500 ms give 94500 / 1000
                // = 94 s, shown as "1:34".
                int duration = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
                int minutes = duration / 60;
                int seconds = duration % 60;
                if (tvProgressTimer != null)
                    tvProgressTimer.setText(String.format(Locale.getDefault(), "%01d:%02d", minutes, seconds));
            } catch (IllegalStateException e) {}
        }
        @Override
        public void onFinish() {
            try {
                // Resets the label to the whole length, matching the rewind to 0 on completion.
                int duration = mediaPlayer.getDuration() / 1000;
                int minutes = duration / 60;
                int seconds = duration % 60;
                if (tvProgressTimer != null)
                    tvProgressTimer.setText(String.format(Locale.getDefault(), "%01d:%02d", minutes, seconds));
            } catch (IllegalStateException e) {}
        }
    };

    private void listenRecordClick() {
        switch (recordPlayingState) {
            case PAUSED:
                // Resumes the prepared or paused player; the updater is started only if none is
                // running.
                mediaPlayer.start();
                recordPlayingState = RecordPlayingState.PLAYING;
                playButton.setImageResource(R.drawable.ic_pause_material);
                if (progressUpdateThread == null) {
                    progressUpdateThread = new ProgressUpdateThread(progressUpdateCallback);
                    progressUpdateThread.start();
                }
                break;
            case LOADING:
                break;
            case PLAYING:
                // Pausing leaves the updater running; the label keeps showing the same value
                // because the position does not move.
                mediaPlayer.pause();
                recordPlayingState = RecordPlayingState.PAUSED;
                playButton.setImageResource(R.drawable.ic_play_arrow);
                break;
            case UNLOADED:
            case ERROR:
                loadRecord();
                break;
        }
    }

    /**
     * Start downloading the record. When it is downloaded, it is prepared and, if autostart is set, played.
     */
    public void loadRecord() {
        // The callbacks either prepare the player from the downloaded file or mark ERROR, so a
        // failed load can be retried with another click.
        GetRecordThread grt = new GetRecordThread(recordId, context, IP, new GetRecordThread.GetRecordThreadCallback() {
            @Override
            public void onRecordDownloaded(int size) {
                try {
                    // reset returns the player to idle, which setDataSource requires even when an
                    // earlier record is already loaded; any failure here sets ERROR.
                    mediaPlayer.reset();
                    // The record is read back from a fixed file name in the app cache directory.
                    mediaPlayer.setDataSource(context, Uri.parse(context.getCacheDir() + "/speech.wav"));
                    mediaPlayer.prepare();
                } catch (Exception ex) {
                    recordPlayingState = RecordPlayingState.ERROR;
                }
            }

            @Override
            public void onProgress(String msg) {
                // Skips the toast when no application context is available.
                if (context.getApplicationContext() == null) return;
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                Context ctx = context.getApplicationContext();
                if (ctx == null) return;
                Toast.makeText(ctx, R.string.record_not_received, Toast.LENGTH_SHORT).show();
                recordPlayingState = RecordPlayingState.ERROR;
            }
        });
        grt.start();
        // The spinner is shown the same two ways as in the prepared listener, with or without the
        // constraintLayout.
        if (pbRecordLoading != null) {
            if (constraintLayout != null) {
                ConstraintSet cset = new ConstraintSet();
                cset.clone(constraintLayout);
                cset.setVisibility(pbRecordLoading.getId(), View.VISIBLE);
                cset.applyTo(constraintLayout);
            } else pbRecordLoading.setVisibility(View.VISIBLE);
        }
        // Until the player is prepared or a failure sets ERROR, LOADING makes clicks do nothing.
        recordPlayingState = RecordPlayingState.LOADING;
    }

    /**
     * Set up the record to be played. The record won't be downloaded automatically, but only by calling {@code loadRecord()}.
     * @param recordId The record Id.
     * @param autostart Whether to start playing the record as soon as it is loaded.
     */
    void setRecord(final long recordId, final boolean autostart) {
        // Only stores the values; nothing is downloaded and the current state and player are left
        // as they are.
        this.recordId = recordId;
        this.autostart = autostart;
    }

    /**
     * Stops the progress updates and releases the media player.
     */
    void destroy() {
        // Waits for the updater to exit before release. The finish message it posts is handled
        // after release, and the callback catches the resulting exception.
        if (progressUpdateThread != null) {
            progressUpdateThread.interrupt();
            try {
                progressUpdateThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After release the player, and so this delegate, cannot be used again.
        mediaPlayer.release();
    }
}
