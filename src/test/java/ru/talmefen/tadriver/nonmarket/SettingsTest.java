/*
 * Exercises the settings screen of MainMaterialActivity against a local DispatchServer. Each test
 * logs in, waits for the service to connect and load its units, and opens the settings from the
 * drawer menu. It then changes a control and checks the stored preference and its effect elsewhere
 * in the app. Effects are read through Robolectric shadows: the started-activity queue (restarts,
 * permission screens, new-order windows), every MediaPlayer created, the audio stream volume and
 * the header views. Helpers drain the queue as they read it, so each check sees only what started
 * since the previous one.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Settings: Settings_Fragment from the drawer, its preferences and where the app reads them,
 * logged in against the dispatch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The create listener in setUp fills this list, so tests can ask which source was played and
     * whether it is still playing.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private DispatchServer server;
    private MainMaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every created player reports 100 ms of media and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Overlays are allowed by default; the overlay test turns this off before opening the
        // settings.
        ShadowSettings.setCanDrawOverlays(true);
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    @Test
    public void themeFontAndLanguageRestartTheActivityInTheNewLook() {
        ((CheckBox) activity.findViewById(R.id.savePassword)).setChecked(true);
        openSettings("driver1", "secret1");

        RadioButton day = view(R.id.rbDayTheme);
        assertFalse(day.isChecked());
        // Changing the theme restarts the activity. restarted() picks up the new instance, which
        // must come up already on the settings screen.
        day.performClick();
        MainMaterialActivity restarted = restarted();
        TypedValue primary = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The day theme is checked through the colorPrimary that the restarted theme resolves, not
        // only through the radio button.
        assertEquals(0xFF1565C0, primary.data);
        assertTrue(((RadioButton) view(R.id.rbDayTheme)).isChecked());

        ((Spinner) view(R.id.spFontScale)).setSelection(2);
        // Spinner position 2 gives a font scale of 1.2, saved as the percentage 120 under
        // fontScale.
        assertEquals(1.2f, restarted().getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(120, activity.sPref.getInt("fontScale", 100));

        ((Spinner) view(R.id.spLanguage)).setSelection(2);
        // Position 2 of the language spinner stores "en", and the labels are in English after the
        // restart.
        assertEquals("en", restarted().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", activity.sPref.getString("language", "auto"));
        assertEquals("Day theme", ((RadioButton) view(R.id.rbDayTheme)).getText().toString());
        // back to the device's language
        ((Spinner) view(R.id.spLanguage)).setSelection(0);
        // Position 0 goes back to the device language, and the label returns to the Russian text
        // of the default resources.
        restarted();
        assertEquals("Дневная тема", ((RadioButton) view(R.id.rbDayTheme)).getText().toString());
    }

    @Test
    public void notificationSoundsAndVolumeArePreviewedAndReachTheService() throws Exception {
        openSettings("driver1", "secret1");

        ((Spinner) view(R.id.spNotificationSound)).setSelection(4);
        // Position 4 is stored as notification_id 5, one more than the spinner position. The wait
        // allows for the value being stored later.
        assertTrue(AppLauncher.pump(() -> activity.sPref.getInt("notification_id", 1) == 5, 5000));
        view(R.id.ibPlayNotificationSound).performClick();
        // The preview button plays the chosen bundled clip, which is found among the recorded
        // players by its resource id.
        assertTrue(playing(p -> shadowOf(p).getSourceResId() == R.raw.notify5));

        ((Spinner) view(R.id.spNotificationSoundNear)).setSelection(12);
        // Position 12 opens the system ringtone picker instead of choosing a bundled clip.
        AppLauncher.pump(() -> false, 200);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // a sound whose provider gives no file path is not taken, and the spinner goes back
        Uri pathless = Uri.parse("content://sounds/8");
        // The content resolver answers the picked URI with a cursor whose path is null.
        shadowOf(activity.getContentResolver()).setCursor(pathless, pathCursor(null));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, pathless));
        // The rejected pick leaves notification_near_id at 2 and moves the spinner to position 1,
        // again the id minus one.
        assertEquals(2, activity.sPref.getInt("notification_near_id", 2));
        assertEquals(1, ((Spinner) view(R.id.spNotificationSoundNear)).getSelectedItemPosition());
        ((Spinner) view(R.id.spNotificationSoundNear)).setSelection(12);
        AppLauncher.pump(() -> false, 200);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri sound = Uri.parse("content://sounds/7");
        // A real temporary file gives the second pick a path that exists on disk.
        File file = File.createTempFile("sound", ".ogg");
        file.deleteOnExit();
        shadowOf(activity.getContentResolver()).setCursor(sound, pathCursor(file.getPath()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // An accepted pick stores -1 as the id and keeps the picked URI as a string, and the
        // preview then plays from that URI.
        assertEquals(-1, activity.sPref.getInt("notification_near_id", 2));
        assertEquals(sound.toString(), activity.sPref.getString("notification_near_uri", ""));
        view(R.id.ibPlayNotificationSoundNear).performClick();
        assertTrue(playing(p -> sound.equals(shadowOf(p).getSourceUri())));

        SeekBar volume = view(R.id.sbNotificationVolume);
        // The volume bar stays disabled until the default-volume switch is clicked.
        assertFalse(volume.isEnabled());
        view(R.id.swVolumeDefault).performClick();
        assertTrue(volume.isEnabled());
        // Four presses of the left key move the bar from the default 7 down to 3.
        for (int i = 0; i < 4; i++)
            volume.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(3, activity.sPref.getInt("NotificationVolume", 7));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        view(R.id.ibPlayNotificationSound).performClick();
        // Previewing sets the music stream to max × 3 / 7 with integer division; for example, a
        // maximum of 15 gives 45 / 7 = 6.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The new-order sound is found by its android.resource URI rather than by a resource id.
        Uri notify5 = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notify5);
        push(504);
        assertTrue(AppLauncher.pump(() -> players.stream().anyMatch(p -> notify5.equals(shadowOf(p).getSourceUri())), 5000));
    }

    @Test
    public void orderNotificationFiltersReachTheService() throws Exception {
        // The location permission lets the service take the simulated fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openSettings("driver1", "secret1");

        SeekBar radius = view(R.id.sbNotificationRadius);
        assertFalse(radius.isEnabled());
        // The radius bar stays disabled until the all-orders switch is clicked.
        view(R.id.swNotificationRadiusAll).performClick();
        assertTrue(radius.isEnabled());
        // Progress 13 maps to 2000 m, which is saved as NotifyDistance and shown as "2 км".
        radius.setProgress(13);
        assertEquals(2000, activity.sPref.getInt("NotifyDistance", 1000));
        assertEquals("2 км", ((TextView) view(R.id.tvNotificationRadiusValue)).getText().toString());
        view(R.id.swNotificationMinPrice).performClick();
        EditText minPrice = view(R.id.tvNotificationMinPriceValue);
        TextInputLayout minPriceLayout = view(R.id.tilNotificationMinPriceValue);
        // A price of 0 is refused: the layout shows the format error and no value is stored. 3000
        // clears the error and is saved as a float.
        minPrice.setText("0");
        assertEquals(activity.getString(R.string.wrong_price_format), minPriceLayout.getError());
        assertFalse(activity.sPref.contains("NotifyHighPriceValue"));
        minPrice.setText("3000");
        assertNull(minPriceLayout.getError());
        assertEquals(3000f, activity.sPref.getFloat("NotifyHighPriceValue", 0), 0.001f);

        // 1.5 km from the pickup of order 504 (250), 9 km from that of 505 (2500)
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7725);
        here.setLongitude(37.612);
        here.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Waits until the service holds the fix as lastOKlocation before any order is offered.
        assertTrue(AppLauncher.pump(() -> activity.talmefenService.lastOKlocation != null, 5000));
        push(504);
        push(505);
        // With these filters, only order 504 gets a new-order window.
        assertEquals(List.of(504L), openedOrderWindows());
    }

    @Test
    public void notificationFiltersChangedWhileTheServiceRestarts() {
        openSettings("driver1", "secret1");

        ((Spinner) view(R.id.spProtocol)).setSelection(1);
        assertTrue(AppLauncher.pump(() -> activity.talmefenService == null, 5000));
        view(R.id.swNotificationRadiusAll).performClick();
        assertFalse(activity.sPref.getBoolean("NotifyAllOrders", true));
        ((SeekBar) view(R.id.sbNotificationRadius)).setProgress(13);
        assertEquals(2000, activity.sPref.getInt("NotifyDistance", 1000));
        view(R.id.swNotificationMinPrice).performClick();
        assertTrue(activity.sPref.getBoolean("NotifyHighPrice", false));
        ((EditText) view(R.id.tvNotificationMinPriceValue)).setText("3000");
        assertEquals(3000f, activity.sPref.getFloat("NotifyHighPriceValue", 0), 0.001f);
        ((EditText) view(R.id.etShiftThreshold)).setText("100");
        assertEquals(100, activity.sPref.getInt("ShiftThreshold", 0));
    }

    @Test
    public void newOrderModeAndMiniTaximeterFollowTheOverlayPermission() throws Exception {
        // Overlay drawing is denied before the screen is built, so the open mode starts disabled.
        ShadowSettings.setCanDrawOverlays(false);
        openSettings("driver1", "secret1");

        RadioButton open = view(R.id.rbNONOpen);
        assertFalse(open.isEnabled());
        assertEquals(activity.getString(R.string.new_order_notification_open_no_permission), open.getText().toString());
        assertFalse(view(R.id.swUseMiniTaximeter).isEnabled());
        assertTrue(view(R.id.bRequestOverlayPermission).isShown());
        // The button asks for the overlay permission through the system settings screen.
        view(R.id.bAskNotificationPermission).performClick();
        assertTrue(startedActivities().stream().anyMatch(i -> Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())));
        view(R.id.rbNONSound).performClick();
        // The sound-only mode is stored as 3, and in that mode a pushed order opens no window.
        assertEquals(3, activity.sPref.getInt("notification_mode", 0));
        push(504);
        assertEquals(List.of(), openedOrderWindows());

        ShadowSettings.setCanDrawOverlays(true);
        // After the permission is granted, reopening rebuilds the screen: the open mode is enabled
        // with its normal label, and the earlier sound choice is still checked.
        reopenSettings();
        open = view(R.id.rbNONOpen);
        assertTrue(open.isEnabled());
        assertEquals(activity.getString(R.string.new_order_notification_open), open.getText().toString());
        assertTrue(((RadioButton) view(R.id.rbNONSound)).isChecked());
        open.performClick();
        // In open mode, the pushed order 505 now starts a new-order window.
        push(505);
        assertEquals(List.of(505L), openedOrderWindows());

        CompoundButton miniTaximeter = view(R.id.swUseMiniTaximeter);
        // The mini taximeter switch is enabled and starts checked; clicking it stores
        // external_taxometer_ask_permission as false.
        assertTrue(miniTaximeter.isEnabled() && miniTaximeter.isChecked());
        miniTaximeter.performClick();
        assertFalse(activity.sPref.getBoolean("external_taxometer_ask_permission", true));
    }

    @Test
    public void lowBalanceAndShiftThresholdsRaiseTheHeaderNotices() {
        openSettings("driver1", "secret1");
        View balanceNotice = activity.findViewById(R.id.vBalanceNotify);
        View shiftNotice = activity.findViewById(R.id.vShiftNotifiy);

        ((EditText) view(R.id.etBalanceThreshold)).setText("2000");
        // A balance threshold of 2000 raises the balance notice in the header, and the unparseable
        // "-" hides it again. The waits run up to 8 seconds.
        assertTrue(AppLauncher.pump(() -> balanceNotice.getVisibility() == View.VISIBLE, 8000));
        ((EditText) view(R.id.etBalanceThreshold)).setText("-");
        assertTrue(AppLauncher.pump(() -> balanceNotice.getVisibility() == View.GONE, 8000));

        ((EditText) view(R.id.etShiftThreshold)).setText("100");
        assertTrue(AppLauncher.pump(() -> shiftNotice.getVisibility() == View.VISIBLE, 8000));
        // Unchecking the shift threshold box disables the field and hides the shift notice.
        view(R.id.cbShiftThresholdEnable).performClick();
        assertFalse(view(R.id.etShiftThreshold).isEnabled());
        assertTrue(AppLauncher.pump(() -> shiftNotice.getVisibility() == View.GONE, 8000));
    }

    @Test
    public void thresholdInputIsParsedAsTheFieldsRewriteIt() {
        openSettings("driver1", "secret1");
        EditText balance = view(R.id.etBalanceThreshold);
        EditText shift = view(R.id.etShiftThreshold);

        // The silenced flag is set first to show that editing the threshold clears it.
        activity.sPref.edit().putBoolean("NotifyBalanceSilenced", true).apply();
        balance.setText("12.345");
        // The field rewrites its own text to two decimals, so "12.345" becomes "12.34" both on
        // screen and in BalanceThreshold.
        assertEquals("12.34", balance.getText().toString());
        assertEquals("12.34", activity.sPref.getString("BalanceThreshold", "0"));
        assertFalse(activity.sPref.getBoolean("NotifyBalanceSilenced", true));
        balance.setText("1.2.3");
        // "1.2.3" is cut to "1.2", and an empty field is stored as "0". The shift field stores an
        // empty text as 0.
        assertEquals("1.2", activity.sPref.getString("BalanceThreshold", "0"));
        balance.setText("");
        assertEquals("0", activity.sPref.getString("BalanceThreshold", ""));

        shift.setText("15");
        assertEquals(15, activity.sPref.getInt("ShiftThreshold", 0));
        shift.setText("");
        assertEquals(0, activity.sPref.getInt("ShiftThreshold", -1));
    }

    @Test
    public void obd2SettingsLockedByTheServer() {
        // driver2 has the OBD settings locked by the server, so only the explanation shows and the
        // config container is hidden.
        openSettings("driver2", "secret2");

        assertEquals(activity.getString(R.string.obd_config_disabled_message),
                ((TextView) view(R.id.tvOBD2ConfigDisabled)).getText().toString());
        assertFalse(view(R.id.llOBD2ConfigContainer).isShown());
    }

    @Test
    public void obd2AdapterChosenFromThePairedBluetoothDevices() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the screen shows the disabled notice and a turn-on button that
        // starts the system enable request.
        shadowOf(bluetooth).setEnabled(false);
        openSettings("driver1", "secret1");

        assertTrue(view(R.id.llOBD2ConfigContainer).isShown());
        assertTrue(view(R.id.tvBluetoothDisabled).isShown());
        view(R.id.bTurnOnBluetooth).performClick();
        assertTrue(startedActivities().stream().anyMatch(i -> BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())));
        // away from the screen and back, twice, then asked again
        reopenSettings();
        reopenSettings();
        view(R.id.bTurnOnBluetooth).performClick();
        shadowOf(bluetooth).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppLauncher.pump(() -> false, 200);
        // With Bluetooth on but BLUETOOTH_CONNECT not granted, the permission button shows, and
        // the request was made with code 300.
        assertTrue(view(R.id.bRequestBluetoothPermission).isShown());
        assertEquals(300, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric does not answer permission requests, so after granting, the test hands the
        // result to the activity directly.
        activity.onRequestPermissionsResult(300, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // With the permission granted and no bonded devices, the empty-list notice shows.
        assertTrue(view(R.id.tvNoBluetoothDevices).isShown());

        BluetoothDevice obd = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        shadowOf(bluetooth).setBondedDevices(Set.of(obd));
        // Reopening lists the bonded adapter as one radio button named after the device, and
        // choosing it stores its address.
        reopenSettings();
        RadioGroup devices = view(R.id.rgOBD2DevicesList);
        assertEquals(1, devices.getChildCount());
        RadioButton device = (RadioButton) devices.getChildAt(0);
        assertEquals("OBDII", device.getText().toString());
        device.performClick();
        assertEquals("00:1D:A5:68:98:8B", activity.sPref.getString("OBD2AdapterAddress", ""));

        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null, 5000));
        // Once the service is bound, turning on OBD use stores useOBD2Adapter and the OBD icon
        // appears in the header.
        view(R.id.cbUseOBD2).performClick();
        assertTrue(activity.sPref.getBoolean("useOBD2Adapter", false));
        View obdIcon = activity.findViewById(R.id.ivOBDIcon);
        assertTrue(AppLauncher.pump(() -> obdIcon.getVisibility() == View.VISIBLE, 8000));
    }

    @Test
    public void pairedBluetoothDevicesListedBeforeAndroid12() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice obd = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        shadowOf(bluetooth).setBondedDevices(Set.of(obd));
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && activity.talmefenService.isConnected(), 20000));

        // Android 11: BLUETOOTH_CONNECT is no runtime permission there and is never granted
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Android 11 so the device list is built without the runtime permission.
        // The finally block restores the value for the rest of the run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            showSettings(activity);
            RadioGroup devices = view(R.id.rgOBD2DevicesList);
            assertEquals(1, devices.getChildCount());
            assertEquals("OBDII", ((RadioButton) devices.getChildAt(0)).getText().toString());
            // No permission button is offered on that version.
            assertFalse(view(R.id.bRequestBluetoothPermission).isShown());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** A media cursor whose first row has the given data path. */
    private static BaseCursor pathCursor(String path) {
        // moveToFirst always succeeds, and getString returns the given path, null included, for
        // any column; close does nothing.
        return new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return path;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Logs in and opens the settings from the drawer.
     */
    private void openSettings(String login, String password) {
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), login, password);
        // Also waits for the unit list, so the settings open only after the server data has
        // arrived.
        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && activity.talmefenService.isConnected()
                && !activity.talmefenService.getUnits().isEmpty(), 20000));
        showSettings(activity);
    }

    private void showSettings(MainMaterialActivity activity) {
        ((ListView) activity.findViewById(R.id.lvMainMenu)).performItemClick(null, 7, 7);
        assertSettingsShown();
    }

    /**
     * Back to the main screen and into the settings again.
     */
    private void reopenSettings() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Waits until the settings views are gone before opening them again, so the next check
        // cannot see the old screen.
        assertTrue(AppLauncher.pump(() -> activity.findViewById(R.id.spLanguage) == null, 5000));
        showSettings(activity);
    }

    private void assertSettingsShown() {
        assertTrue(AppLauncher.pump(() -> {
            View language = activity.findViewById(R.id.spLanguage);
            return language != null && language.isShown();
        }, 10000));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast: asking for the wrong view type fails with a ClassCastException where the
        // result is assigned.
        return (T) activity.findViewById(id);
    }

    /**
     * The activity the current one restarted into, on the settings screen.
     */
    private MainMaterialActivity restarted() {
        Intent[] next = new Intent[1];
        // Drains every started intent and keeps the last one that asks for the Settings fragment.
        assertTrue(AppLauncher.pump(() -> {
            for (Intent i : startedActivities())
                if ("Settings".equals(i.getStringExtra("showFragment")))
                    next[0] = i;
            return next[0] != null;
        }, 5000));
        // The old activity must be finishing. The new one replaces the activity field, so later
        // view lookups go to it.
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(MainMaterialActivity.class, next[0]).setup().get();
        assertSettingsShown();
        return activity;
    }

    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // Reads the queue until it is empty, so each call returns only what started since the
        // previous read.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(i);
        return started;
    }

    /**
     * The order ids of the new-order windows the service opened since the last call.
     */
    private List<Long> openedOrderWindows() {
        // Runs queued work for 200 ms first, so windows the service starts are already in the
        // queue.
        AppLauncher.pump(() -> false, 200);
        List<Long> ids = new ArrayList<>();
        for (Intent i : startedActivities())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(NewOrderNotificationActivity.class.getName()))
                ids.add(i.getLongExtra("order_id", -1));
        return ids;
    }

    private boolean playing(Predicate<MediaPlayer> which) {
        // Matches only players that are still playing, not ones merely created for that source.
        return players.stream().anyMatch(p -> which.test(p) && p.isPlaying());
    }

    /**
     * The stand-in offers one of its held orders as a new order.
     */
    private void push(long id) throws Exception {
        // Offers the order from the server's held orders, then waits until the service can find it
        // by id.
        server.orders.push(id);
        assertTrue(AppLauncher.pump(() -> activity.talmefenService.getOrderById(id, -1, -1) != null, 5000));
    }
}
