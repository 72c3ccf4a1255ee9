/*
 * Runs maintenance flows of the app against a local DispatchServer: logout and exit, restarting
 * the connection, self-update, crash and unknown-command reports, screenshots and password restore
 * by phone. Each test gets a fresh server and a launched activity with the agreement accepted, and
 * most then log in as driver1 through logIn. Tests wait on conditions with AppLauncher.pump. pump
 * with an always-false condition is used only to let time pass. Effects are read from views, the
 * saved command queue, Robolectric's records of started services, activities and notifications,
 * and what the server has received.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Restoring the password by phone, logout and exit, self-update and diagnostics against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {
    private DispatchServer server;
    private MainMaterialActivity activity;

    /**
     * The server starts before the launch so its port is known when logIn builds the address, and
     * the agreement is accepted before any test touches the login screen.
     */
    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        AppLauncher.acceptAgreement();
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    /**
     * A view missing from the current layout counts as not shown rather than failing, so this can
     * sit inside waiting conditions.
     */
    private boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The status text starting with "Online" is taken as the sign that the login has gone through;
     * every test that needs the service calls this first.
     */
    private void logIn() {
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        assertTrue(AppLauncher.pump(() -> AppLauncher.text(activity, R.id.ConnectionStatusText).startsWith("Online"), 20000));
    }

    /**
     * Builds a new DBAdapter on each call, so every check reads the saved commands as they are at
     * that moment. It matches on the command verb only.
     */
    private boolean queued(String verb) {
        for (DBAdapter.SavedCommand c : new DBAdapter(activity).get_commands())
            if (c.command.equals(verb)) return true;
        return false;
    }

    @Test
    public void logoutQueuesProgramOffDropsLinkAndSendsItAtNextLogin() {
        logIn();
        TalmefenService service = activity.talmefenService;
        activity.findViewById(R.id.bLogout).performClick();
        // The service is captured beforehand because the logout may replace
        // activity.talmefenService, and the old instance is the one that must be disconnected.
        AppLauncher.pump(() -> false, 300);

        assertEquals(MainMaterialActivity.CurrentMode.LOGIN, activity.currentMode);
        assertFalse(service.isConnected());
        assertTrue(queued("program_off"));
        logIn();
        // program_off stays queued while there is no link and leaves the queue once the next login
        // connects, which the wait for its absence shows.
        assertTrue(AppLauncher.pump(() -> !queued("program_off"), 10000));
    }

    @Test
    public void exitQueuesProgramOffEndsServiceAndFinishes() {
        logIn();
        TalmefenService service = activity.talmefenService;
        activity.findViewById(R.id.bExit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit2), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After the positive answer the service disconnects and the activity finishes, yet
        // program_off is still in the queue.
        assertTrue(AppLauncher.pump(() -> !service.isConnected(), 5000));
        assertTrue(activity.isFinishing());
        assertTrue(queued("program_off"));
    }

    @Test
    public void kioskExitDialogRestartsConnection() {
        logIn();
        activity.inKioskMode = true;
        TalmefenService service = activity.talmefenService;
        activity.findViewById(R.id.bExit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_kiosk_mode), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // In kiosk mode the dialog's neutral button restarts the connection. A different service
        // instance must come up connected while the old one stays disconnected and the activity
        // keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        assertTrue(AppLauncher.pump(() -> activity.talmefenService != null && activity.talmefenService != service
                && activity.talmefenService.isConnected(), 20000));
        assertFalse(service.isConnected());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newVersionBannerUpdateDownloadsPackageAndOffersInstall() throws Exception {
        // A release one version above the app's own code is what makes the server report an
        // update.
        server.maintenance.release(BuildConfig.VERSION_CODE + 1);
        logIn();
        assertTrue(AppLauncher.pump(() -> shown(R.id.llUpdate), 10000));
        assertEquals(activity.getString(R.string.new_version_found, String.valueOf(BuildConfig.VERSION_CODE + 1)),
                AppLauncher.text(activity, R.id.updateMessage));
        assertTrue(shown(R.id.bUpdateLater));
        activity.findViewById(R.id.bApplyUpdate).performClick();
        assertFalse(shown(R.id.llUpdate));

        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built and started by hand
        // with the recorded intent.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Notification 1002 carries the finished download. Its content intent opens the file with
        // the Android package MIME type, and the bytes cached under update/ta_driver.apk must
        // match the server's package exactly.
        assertTrue(AppLauncher.pump(() -> shadowOf(notifications).getNotification(1002) != null, 10000));
        Notification result = shadowOf(notifications).getNotification(1002);
        assertEquals(activity.getString(R.string.update_ready), shadowOf(result).getContentText().toString());
        Intent install = shadowOf(result.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(server.maintenance.apk(),
                Files.readAllBytes(new File(activity.getCacheDir(), "update/ta_driver.apk").toPath()));
    }

    @Test
    public void withTheScreenClosedANewVersionOpensTheUpdateDialog() {
        logIn();
        // performPause is called through reflection so that the activity counts as paused without
        // being torn down; the update then has to reach the driver through a separate dialog
        // activity.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "performPause");
        server.maintenance.release(BuildConfig.VERSION_CODE + 1);
        assertTrue(server.input("line driver1 update"));
        Intent[] started = new Intent[1];
        // Each call takes the next recorded activity start, so starts of other activities are
        // skipped until one asks for D_UPDATE_CONFIRM.
        assertTrue(AppLauncher.pump(() -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null
                && started[0].getIntExtra("Type", 0) == ServiceDialogActivity.D_UPDATE_CONFIRM, 10000));
        ServiceDialogActivity dialogs = Robolectric.buildActivity(ServiceDialogActivity.class, started[0]).setup().get();
        dialogs.dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is drained so that the click's work runs before the recorded service
        // starts are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service;
        // Empty loop body: it drops recorded service starts until it finds UpdateService or runs
        // out, in which case service ends as null.
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null
                && !service.getComponent().getClassName().equals(UpdateService.class.getName())) ;
        assertTrue(service != null);
    }

    @Test
    public void crashAndUnknownCommandSendTheirReportsToServer() throws Exception {
        logIn();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is cleared so the thrown exception reaches only
        // CustomExceptionHandler. The finally block puts the saved handler back so later tests
        // keep it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crash for the report");
            });
            crash.setUncaughtExceptionHandler(new CustomExceptionHandler(activity));
            crash.start();
            crash.join(10000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // Exactly one report must arrive, holding the exception text and the logged-in login.
        assertEquals(1, server.maintenance.getReports().size());
        assertTrue(server.maintenance.getReports().get(0).get("report").contains("IllegalStateException: crash for the report"));
        assertEquals("driver1", server.maintenance.getReports().get(0).get("login"));

        assertTrue(server.push("driver1", "no_such_command 1"));
        assertTrue(AppLauncher.pump(() -> server.maintenance.getReports().size() == 2, 10000));
        String log = server.maintenance.getReports().get(1).get("report");
        assertTrue(log.startsWith("Unknown incoming command!!"));
        // The second report is the command log, holding both the unknown command and get_units.
        assertTrue(log.contains("no_such_command 1") && log.contains("get_units"));
    }

    @Test
    public void makeScreenshotSendsTheCurrentOrderScreenAsTaximeterImage() {
        logIn();
        TalmefenService service = activity.talmefenService;
        assertTrue(AppLauncher.pump(() -> service.getOrderById(501, -1, -1) != null, 10000));
        // Order 501 is taken and shown on screen first so that the screenshot has an order screen
        // to capture and an order id to file it under.
        service.takeOrder(501, 10, 0, 0, 1, 0, 0, 0, 0);
        assertTrue(AppLauncher.pump(() -> service.getCurrentOrder() != null, 10000));
        activity.mainFragment.showCurrentOrder(501);
        AppLauncher.pump(() -> false, 500);

        assertTrue(server.push("driver1", "make_screenshot"));
        assertTrue(AppLauncher.pump(() -> server.maintenance.getTaximeterImage(501) != null, 10000));
        byte[] png = server.maintenance.getTaximeterImage(501);
        // In a PNG file, bytes 1 to 3 of the signature read "PNG" in ASCII, so this checks that an
        // image in that format was sent.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    /**
     * The login screen's restore password, its captcha loaded from the stand-in's auth host.
     */
    private void openRestorePassword() {
        // The auth host is pointed at the local server before the screen opens, because opening it
        // loads the captcha from there.
        activity.sPref.edit().putString(TalmefenApplication.AUTH_SERVER, "http://127.0.0.1:" + server.getPort() + "/authserver/").apply();
        activity.findViewById(R.id.bRestorePassword).performClick();
        assertTrue(AppLauncher.pump(() -> shown(R.id.etCaptcha) && activity.findViewById(R.id.etCaptcha).isEnabled(), 10000));
    }

    /**
     * Restore password by phone up to the code's entry: the code is sent to +7 900 123-45-67.
     */
    private void requestCode() {
        openRestorePassword();

        // "+7 900 12" is too short and is rejected before anything is sent. The ten digits
        // 9001234567 are accepted, and the code goes to +79001234567.
        type(R.id.etPhoneNumber, "+7 900 12");
        type(R.id.etCaptcha, server.auth.lastCaptcha());
        activity.findViewById(R.id.bGetSMSCode).performClick();
        assertEquals(activity.getString(R.string.phone_number_error), ((TextInputLayout) activity.findViewById(R.id.tilPhoneNumber)).getError());

        type(R.id.etPhoneNumber, "9001234567");
        activity.findViewById(R.id.bGetSMSCode).performClick();
        assertTrue(AppLauncher.pump(() -> shown(R.id.etSMSCode), 10000));
    }

    @Test
    public void restorePasswordByPhoneStoresAccountForNextLogin() {
        requestCode();
        // Typing the code is enough to reach the result panel; no button is clicked. The account
        // shown there is the one the next login uses, and it logs in as driver id 101.
        type(R.id.etSMSCode, server.auth.sentCode("+79001234567"));
        assertTrue(AppLauncher.pump(() -> shown(R.id.llResult), 10000));
        assertEquals("driver1", AppLauncher.text(activity, R.id.tvLogin));
        assertEquals("secret1", AppLauncher.text(activity, R.id.tvPassword));

        activity.findViewById(R.id.bReturn).performClick();
        AppLauncher.pump(() -> shown(R.id.loginButton), 5000);
        activity.findViewById(R.id.loginButton).performClick();
        assertTrue(AppLauncher.pump(() -> AppLauncher.text(activity, R.id.ConnectionStatusText).startsWith("Online"), 20000));
        assertEquals(101, TalmefenService.driver_id);
    }

    @Test
    public void backDuringTheCodeRequestReturnsToLogin() {
        openRestorePassword();
        type(R.id.etPhoneNumber, "9001234567");
        type(R.id.etCaptcha, server.auth.lastCaptcha());
        activity.findViewById(R.id.bGetSMSCode).performClick();
        activity.findViewById(R.id.bBack).performClick();
        // Leaving with Back does not cancel the request already made: the server still sends the
        // code, and the screen returns to the login button.
        assertTrue(AppLauncher.pump(() -> server.auth.sentCode("+79001234567") != null, 10000));
        AppLauncher.pump(() -> false, 500);
        assertTrue(shown(R.id.loginButton));
    }

    @Test
    public void restorePasswordKeepsTheSentCodeWhenTheDeviceTurns() {
        requestCode();
        // After the activity is recreated, reopening restore password goes straight to code entry,
        // so the request made before the turn is kept.
        activity = (MainMaterialActivity) AppLauncher.recreate();
        assertTrue(AppLauncher.pump(() -> shown(R.id.bRestorePassword), 10000));
        activity.findViewById(R.id.bRestorePassword).performClick();
        assertTrue(AppLauncher.pump(() -> shown(R.id.etSMSCode), 10000));
        type(R.id.etSMSCode, server.auth.sentCode("+79001234567"));
        assertTrue(AppLauncher.pump(() -> shown(R.id.llResult), 10000));
        assertEquals("driver1", AppLauncher.text(activity, R.id.tvLogin));
    }

    @Test
    public void resendCountdownGoesOnAfterTheDriverLeavesToReadTheSms() {
        requestCode();
        assertFalse(activity.findViewById(R.id.bResendCode).isEnabled());
        // While the countdown runs the resend button is disabled. The delay text must keep
        // changing after 1500 spent away from the screen.
        AppLauncher.leaveAndReturn(1500);
        String back = AppLauncher.text(activity, R.id.tvResendDelay);
        assertTrue(AppLauncher.pump(() -> !AppLauncher.text(activity, R.id.tvResendDelay).equals(back), 3000));
    }

    @Test
    public void newVersionReportedWhileTheConnectionRestartsShowsTheBanner() {
        logIn();
        TalmefenService service = activity.talmefenService;
        server.maintenance.release(BuildConfig.VERSION_CODE + 1);
        activity.restartService();
        // The old service's check answers the screen while it waits to bind again.
        service.checkForUpdates();
        assertTrue(AppLauncher.pump(() -> shown(R.id.llUpdate), 10000));
        assertEquals(activity.getString(R.string.new_version_found, String.valueOf(BuildConfig.VERSION_CODE + 1)),
                AppLauncher.text(activity, R.id.updateMessage));
    }
}
