/*
 * Shows a five-page illustrated guide to the alarm feature and tracks the visible page in
 * currentPage, which the Back and Next buttons step down or up before redrawing image, text,
 * button labels and the "n of 5" counter. Stepping past the last page stores a preference flag and
 * closes the screen; stepping below the first closes it too. On page five only, holding a finger
 * on the illustration starts a three-tick countdown thread whose callbacks vibrate, show the
 * remaining count and finally play a demo alarm through startAlarm, while moving the finger more
 * than 50 pixels or lifting it cancels the countdown.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ru.talmefen.tadriver.nonmarket.databinding.AlarmInfoBinding;

public class AlarmManualActivity extends AppCompatActivity {

    /**
     * Page index, 1 to 5 while showing; the button handlers move it to 0 or 6 to mean leave the
     * screen.
     */
    int currentPage = 1;
    AlarmInfoBinding binding;

    /**
     * Time the current hold began, or 0 when no countdown is armed; the move handler checks it to
     * decide whether a drag should cancel.
     */
    long touchStart = 0;
    float touchX = 0;
    float touchY = 0;

    /**
     * Countdown started by a hold on page five; it is cleared when the countdown finishes, so a
     * new thread is created only when none is alive.
     */
    CountdownToZeroThread touchThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before the layout is inflated so the views pick it up.
        final SharedPreferences pref = getSharedPreferences("TADRIVER", MODE_PRIVATE);
        final int currentTheme = pref.getInt("color_schema", 1);

        CommonFunctions.setCurrentTheme(this, currentTheme);

        binding = AlarmInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.ivIllustration.setImageResource(R.drawable.alarm_hint1);
        binding.tvInfo.setText(Html.fromHtml(getString(R.string.alarm_hint_1)));
        binding.bBack.setText(R.string.later);

        binding.bBack.setOnClickListener(v -> {
            // Decrement first, then render the new page; from page 1 this reaches 0 and the screen
            // finishes.
            currentPage--;

            binding.tvSlideNumber.setText(getString(R.string.photo_count, currentPage, 5));

            switch (currentPage) {
                case 0: // exit
                    finish();
                case 1:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint1);
                    binding.tvInfo.setText(Html.fromHtml(getString(R.string.alarm_hint_1)));
                    binding.bBack.setText(R.string.later);
                    break;
                case 2:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint2);
                    binding.tvInfo.setText(R.string.alarm_hint_2);
                    break;
                case 3:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint3);
                    binding.tvInfo.setText(R.string.alarm_hint_3);
                    break;
                case 4:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint4);
                    binding.tvInfo.setText(R.string.alarm_hint_4);
                    // Coming back from page 5 replaces the "close" label that page 5 put on the
                    // Next button.
                    binding.bNext.setText(R.string.next);
                    break;

            }
        });

        binding.bNext.setOnClickListener(v -> {
            // Going past page 5 reaches 6, which records that the guide was seen and closes the
            // screen.
            currentPage++;

            binding.tvSlideNumber.setText(getString(R.string.photo_count, currentPage, 5));

            switch (currentPage) {
                case 2:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint2);
                    binding.tvInfo.setText(R.string.alarm_hint_2);
                    binding.bBack.setText(R.string.back2);
                    break;
                case 3:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint3);
                    binding.tvInfo.setText(R.string.alarm_hint_3);
                    break;
                case 4:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint4);
                    binding.tvInfo.setText(R.string.alarm_hint_4);
                    break;
                case 5:
                    binding.ivIllustration.setImageResource(R.drawable.alarm_hint5);
                    binding.tvInfo.setText(R.string.alarm_hint_5);
                    binding.bNext.setText(R.string.close);
                    break;
                case 6:
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("alarm_manual_shown3", true);
                    editor.apply();
                    finish();
                    break;
            }
        });

        binding.ivIllustration.setOnTouchListener((v, event) -> {
            // Returning false off page five leaves touches unconsumed, so the hold gesture works
            // only on the last page.
            if (currentPage != 5) return false;
            int action = event.getActionMasked();

            if (action==MotionEvent.ACTION_DOWN) {
                touchX = event.getRawX();
                touchY = event.getRawY();
                // A second down event while a countdown is running only resets the reference point
                // for the drag check.
                if (touchThread == null || !touchThread.isAlive()) {
                    touchStart = System.currentTimeMillis();

                    touchThread = new CountdownToZeroThread(3, new CountdownToZeroThread.Callback() {
                            @Override
                            public void finish() {
                                binding.tvTimer.setVisibility(View.GONE);
                                startAlarm();
                                touchThread = null;
                                touchStart = 0;
                            }

                            @Override
                            public void tick(long ticks) {
                                Log.d("TADRIVER", "tick: " + ticks);
                                if (ticks == 0) return;

                                Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                                // Builds an off/on waveform with one short pulse per remaining
                                // tick; for ticks = 3 it gives [0, 50, 150, 50, 150, 50], that is
                                // three 50 ms buzzes 150 ms apart.
                                long[] pattern = new long[(int) (2 * ticks)];
                                pattern[0] = 0;

                                for (int i = 0; i < ticks; i++) {
                                    pattern[i * 2 + 1] = 50;
                                    if (i < ticks - 1)
                                        pattern[i * 2 + 2] = 150;
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibratorService.vibrate(VibrationEffect.createWaveform(pattern, -1));
                                } else {
                                    vibratorService.vibrate(pattern, -1);
                                }

                                binding.tvTimer.setText(String.valueOf(ticks));
                                binding.tvTimer.setVisibility(View.VISIBLE);
                            }
                        });
                    touchThread.start();
                }
            }
            // Distance is measured from the down position in raw screen coordinates; touchStart is
            // reset so later moves do not interrupt again.
            if (action==MotionEvent.ACTION_MOVE && touchStart > 0) {
                final float diffX = event.getRawX() - touchX;
                final float diffY = event.getRawY() - touchY;

                final double moved = Math.sqrt(diffX*diffX + diffY*diffY);

                if (moved > 50) {
                    touchStart = 0;
                    touchThread.interrupt();
                    binding.tvTimer.setVisibility(View.GONE);
                }
            }
            // Lifting the finger or a cancelled gesture stops any running countdown and hides the
            // timer.
            if (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL){
                touchStart = 0;
                if (touchThread!=null) {
                    touchThread.interrupt();
                    binding.tvTimer.setVisibility(View.GONE);
                }
            }
            // Consuming the down event is what lets this listener receive the following move and
            // up events.
            return true;
        });

        binding.tvSlideNumber.setText(getString(R.string.photo_count, currentPage, 5));
    }


    /**
     * Shows the alarm picture and disables Back for 2 seconds, then restores page five, while
     * vibrating a demo pattern.
     */
    private void startAlarm() {
        binding.ivIllustration.setImageResource(R.drawable.alarm_hint6);
        binding.bBack.setEnabled(false);

        new Handler().postDelayed(() -> {
            // restore the previous illustration
            binding.ivIllustration.setImageResource(R.drawable.alarm_hint5);
            binding.bBack.setEnabled(true);
        }, 2000);

        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Timings alternate off and on in milliseconds: a 500 ms buzz, a 500 ms pause, then two
        // 150 ms buzzes with 150 ms gaps; -1 plays it once.
        long[] pattern = new long[8];
        pattern[0] = 0;
        pattern[1] = 500;
        pattern[2] = 500;
        pattern[3] = 150;
        pattern[4] = 150;
        pattern[5] = 150;
        pattern[6] = 150;
        pattern[7] = 150;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibratorService.vibrate(pattern, -1);
        }
    }
}
