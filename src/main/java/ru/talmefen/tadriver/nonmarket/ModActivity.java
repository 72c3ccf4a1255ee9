/*
 * Gives the windows the service opens a long-press alarm and empty handlers for every
 * TalmefenService event. A held touch anywhere in the window starts a countdown, and lifting the
 * finger stops it. When the countdown ends, the alarm fires only if a subclass has put the bound
 * service into talmefenService and the server has enabled alarms.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the windows the service opens over the app (ServiceDialogActivity,
 * NewOrderNotificationActivity). onCreate loads the settings the subclasses read right after it;
 * the subclasses set Login, Password, inKioskMode, serviceIntent and sConn from their extras and
 * bind the service themselves. Every service callback is empty here, for the subclasses to
 * override. Holding a finger on the window raises the alarm as on the main screen, unless the
 * subclass clears canCallAlarm.
 */
public class ModActivity extends AppCompatActivity implements TalmefenService.TalmefenServiceCallbacks {
    /**
     * Opened in onCreate on the same "TADRIVER" preferences file that the service and the main
     * screen use.
     */
    SharedPreferences sPref;
    /**
     * Colour scheme stored under MainMaterialActivity.COLOR_SCHEME; the night scheme when nothing
     * is stored.
     */
    int selected_schema;
    String Login;
    String Password;
    boolean inKioskMode = false;
    /**
     * Read on every touch event, so a subclass can switch the long-press alarm off or back on at
     * any time.
     */
    boolean canCallAlarm = true;
    Intent serviceIntent;
    ServiceConnection sConn;
    TalmefenService talmefenService = null;
    /**
     * Countdown for the touch now held; null before the first touch and after a release or cancel.
     */
    private CountdownToZeroThread touchThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate, so the settings are already in place for the subclass code
        // that runs right after its own super.onCreate call.
        sPref = getSharedPreferences("TADRIVER", MODE_PRIVATE);
        selected_schema = sPref.getInt(MainMaterialActivity.COLOR_SCHEME, MainMaterialActivity.SCHEME_NIGHT);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With canCallAlarm false, touches go straight to the views and no countdown is started or
        // stopped.
        if (canCallAlarm) {
            int action = event.getActionMasked();
            // Raw coordinates are screen positions, not window-relative ones, and are captured
            // here so that finish knows where the finger went down.
            if (action == MotionEvent.ACTION_DOWN) {
                float x = event.getRawX();
                float y = event.getRawY();
                // After ALARM_TOUCH_DELAY the countdown calls finish; tick has nothing to do
                // because no remaining time is shown.
                touchThread = new CountdownToZeroThread(MainMaterialActivity.ALARM_TOUCH_DELAY, new CountdownToZeroThread.Callback() {
                    @Override
                    public void tick(long left) {
                    }

                    @Override
                    public void finish() {
                        // Both checks run when the countdown ends, not at touch time, so the alarm
                        // needs a bound service and the server's alarm flag at that moment.
                        if (talmefenService != null && talmefenService.getAlarmEnabled())
                            talmefenService.startAlarm(x, y);
                    }
                });
                touchThread.start();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && touchThread != null) {
                // Lifting or cancelling the touch interrupts the countdown, which is how a short
                // tap avoids raising the alarm.
                touchThread.interrupt();
                touchThread = null;
            }
        }
        // The event always continues to the normal dispatch, so buttons and lists still react to
        // the same touches.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onServerStatusChanged(TalmefenService.ServiceConnectionStatus status) {
    }

    @Override
    public void onCurrentOrderChanged(Order newOrder) {
    }

    @Override
    public void onOrdersListChanged() {
    }

    @Override
    public void onServerMessage(int code, Object message) {
    }

    @Override
    public void onOrderStatusChange(int newStatus) {
    }

    @Override
    public void onIdleWaitingThreshold(int thresholdCode) {
    }

    @Override
    public void onDistanceUpdate(float totalDistance, Location currentLocation, int currentSatellites, String GPSProvider) {
    }

    @Override
    public void onDistanceError(int code, String error) {
    }

    @Override
    public void onUnreadMessagesChanged(int messageCount) {
    }

    @Override
    public void onGPSStatusChanged(boolean gpsOn, boolean mockDetected) {
    }

    @Override
    public void onNewOrderDialogWillBeShown() {
    }

    @Override
    public void onCarsListChanged(long lastSelectedCarId) {
    }

    @Override
    public void onOrderChanged(Order order) {
    }

    @Override
    public void onWaitingForReceipt() {
    }

    @Override
    public void onStopWaitingForReceipt() {
    }

    @Override
    public void onReceipt(String receipt) {
    }

    @Override
    public void onWorkingStatusChanged(WorkingStatus workingStatus) {
    }

    @Override
    public void onUpdateAvailable(String version) {
    }
}
