/*
 * Checks messenger mode without the main screen. A periodic SyncAdapter run logs in with the saved
 * login, password and address, stores the server's address list and the unread message ids, and
 * asks for StandaloneMessageActivity to show the newest message. Closing that message starts
 * SendMsgAckService, which reports it read and clears the unread ids. Because Robolectric only
 * records started activities and services, the tests build them from the recorded Intents.
 * connectionsClosed then makes sure no ConnectionThread is left running.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Messenger mode without Play services: the periodic sync logs in as messenger, shows the dispatcher's new
 * message, and its Close reports it read through SendMsgAckService.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    /**
     * Set only by tests that start the acknowledgement service; tearDown destroys it when it is
     * set.
     */
    private ServiceController<SendMsgAckService> ackService;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0).start();
    }

    @After
    public void tearDown() throws Exception {
        if (ackService != null)
            ackService.destroy();
        AppLauncher.close();
        server.stop();
    }

    /**
     * Looks through every live thread in the JVM, so connections opened by the sync, the service
     * or the app all count.
     */
    private static boolean connectionsClosed() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ConnectionThread && t.isAlive());
    }

    @Test
    public void syncShowsNewMessageAndCloseReportsItRead() throws Exception {
        String address = "127.0.0.1:" + server.getPort();
        SharedPreferences prefs = app.getSharedPreferences("TADRIVER", 0);
        // commit writes synchronously, so the launch and the sync both read these values.
        prefs.edit().putString("login", "driver1").putString("password", "secret1").putString("ip0", address).commit();
        // Queues a message for driver1 on the server, to be delivered at the next login.
        server.input("message driver1 Позвоните диспетчеру");
        // Launching the app registers the account and its periodic sync, which the next assertions
        // check.
        AppLauncher.launch();

        Account account = new Account(MainMaterialActivity.ACCOUNT, MainMaterialActivity.ACCOUNT_TYPE);
        assertTrue(Arrays.asList(AccountManager.get(app).getAccounts()).contains(account));
        assertTrue(ContentResolver.getSyncAutomatically(account, MainMaterialActivity.AUTHORITY));
        // The periodic sync runs every 180 seconds.
        assertEquals(180, ContentResolver.getPeriodicSyncs(account, MainMaterialActivity.AUTHORITY).get(0).period);

        // onPerformSync runs on its own thread while the test pumps the main looper; the two run
        // at the same time.
        Thread sync = new Thread(() -> new SyncAdapter(app, true).onPerformSync(account, Bundle.EMPTY,
                MainMaterialActivity.AUTHORITY, null, new SyncResult()));
        sync.start();
        // The sync is finished only when its thread has ended and every ConnectionThread has
        // closed.
        assertTrue(AppLauncher.pump(() -> !sync.isAlive() && connectionsClosed(), 15000));
        // The saved address list now holds the address that was used, followed by the localhost
        // address the server sent.
        assertEquals(List.of(address, "localhost:" + server.getPort()), CommonFunctions.LoadIPFromSPrefs(prefs));
        // The server reports messages 12, 13 and 14 as unread.
        assertEquals(List.of(12L, 13L, 14L), CommonFunctions.loadUnreadIds(prefs));

        // The latest window asked for: the message, which replaced the unread count.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(StandaloneMessageActivity.class.getName(), shown.getComponent().getClassName());
        // Building the activity makes it show its AlertDialog, which ShadowDialog then returns.
        Robolectric.buildActivity(StandaloneMessageActivity.class, shown).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Позвоните диспетчеру", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The negative button is the dialog's Close.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper until it is idle, so the click's handler starts the service before
        // the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ack = shadowOf(app).getNextStartedService();
        assertEquals(SendMsgAckService.class.getName(), ack.getComponent().getClassName());
        // The recorded Intent carries what the service needs; start id 1 lets the service stop
        // itself once its work is done.
        ackService = Robolectric.buildService(SendMsgAckService.class, ack).create().startCommand(0, 1);
        assertTrue(AppLauncher.pump(() -> shadowOf(ackService.get()).isStoppedBySelf(), 15000));
        // The read report removed every saved unread id.
        assertTrue(CommonFunctions.loadUnreadIds(prefs).isEmpty());
    }

    @Test
    public void secondMessageClosedWhileTheFirstIsReportedLeavesNoConnectionBehind() throws Exception {
        AppLauncher.launch();
        // The Intent carries the login, the password, the address under key ip1 and the message
        // id, so no saved preferences are needed.
        Intent ack = new Intent(app, SendMsgAckService.class).putExtra("Login", "driver1").putExtra("Password", "secret1")
                .putExtra("ip1", "127.0.0.1:" + server.getPort()).putExtra("id", 12L);
        ackService = Robolectric.buildService(SendMsgAckService.class, ack).create().startCommand(0, 1);
        // A second start for message 13 arrives while message 12 may still be in flight, with
        // start id 2.
        ackService.withIntent(new Intent(ack).putExtra("id", 13L)).startCommand(0, 2);
        assertTrue(AppLauncher.pump(() -> shadowOf(ackService.get()).isStoppedBySelf(), 15000));

        ackService.destroy();
        ackService = null;
        // Once the service is destroyed, no connection may be left open one second later.
        assertTrue(AppLauncher.pump(MessengerTest::connectionsClosed, 1000));
    }

    @Test
    public void syncEndsWhenTheDriverLogsInMeanwhile() throws Exception {
        String address = "127.0.0.1:" + server.getPort();
        app.getSharedPreferences("TADRIVER", 0).edit().putString("login", "driver1").putString("password", "secret1")
                .putString("ip0", address).commit();
        Activity activity = AppLauncher.launch();
        // The agreement is accepted so the login screen can be used while the sync is running.
        AppLauncher.acceptAgreement();

        Account account = new Account(MainMaterialActivity.ACCOUNT, MainMaterialActivity.ACCOUNT_TYPE);
        Thread sync = new Thread(() -> new SyncAdapter(app, true).onPerformSync(account, Bundle.EMPTY,
                MainMaterialActivity.AUTHORITY, null, new SyncResult()));
        sync.start();
        // The driver logs in through the screen while the sync's thread is still running.
        AppLauncher.logIn(activity, address, "driver1", "secret1");
        // The sync has to stop by itself once the app's own login takes over.
        assertTrue(AppLauncher.pump(() -> !sync.isAlive(), 15000));
        // The screen's own connection is still up after the sync ends.
        assertTrue(((MainMaterialActivity) activity).talmefenService.isConnected());
    }
}
