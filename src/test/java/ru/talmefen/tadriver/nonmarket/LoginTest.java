/*
 * Runs the login flow end to end: each test starts a local DispatchServer on a free port, launches
 * the app through AppLauncher, accepts the agreement, and logs in through the login screen. The
 * assertions then poll the activity and its TalmefenService until the ConnectionThread has talked
 * to the server. setUp must start the server before any login, and tearDown must close the app
 * before stopping the server.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Logging in: the login screen, the service and ConnectionThread against the dispatch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private DispatchServer server;
    private MainMaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports for the login
        // address.
        server = new DispatchServer(0).start();
        activity = (MainMaterialActivity) AppLauncher.launch();
        // The agreement has to be accepted before the login screen can be used.
        AppLauncher.acceptAgreement();
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.close();
        server.stop();
    }

    @Test
    public void goodLoginReachesMainScreenOnlineWithDriverData() {
        // The address is given as host:port, the same form the login screen expects.
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");

        // pump keeps the looper running until the condition holds or 20000 ms pass; the status
        // text, the two cars and the remaining shift time all come from the server's replies.
        assertTrue(AppLauncher.pump(() -> AppLauncher.text(activity, R.id.ConnectionStatusText).startsWith("Online")
                && activity.talmefenService.getCarList().size() == 2 && activity.talmefenService.getShiftLeft() > 0, 20000));
        assertEquals(MainMaterialActivity.CurrentMode.MAIN, activity.currentMode);
        assertTrue(activity.talmefenService.isConnected());
        assertTrue(activity.sPref.getBoolean(LoginFragment.LOGIN_SUCCESSFUL, false));
        // driver_id is a static field of TalmefenService, so it is read from the class rather than
        // from the service instance.
        assertEquals(101, TalmefenService.driver_id);
        assertEquals(1250.5f, activity.talmefenService.getBalance(), 0.001f);
        assertEquals(11, activity.talmefenService.currentCarId);
        assertEquals(2, activity.talmefenService.getDispatcherNumbers().size());
        assertEquals("Эконом", activity.talmefenService.getBordurTarif(1).title);
    }

    @Test
    public void wrongPasswordShowsAuthorizationError() throws Exception {
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "wrong");

        // The expected text is read from resources, so the test does not depend on the device
        // language.
        String error = activity.getString(R.string.authorization_error);
        assertTrue(AppLauncher.pump(() -> AppLauncher.text(activity, R.id.LoginStatus).equals(error), 20000));
        assertEquals(MainMaterialActivity.CurrentMode.LOGIN, activity.currentMode);
        assertFalse(activity.sPref.getBoolean(LoginFragment.LOGIN_SUCCESSFUL, false));

        // A later attempt at a closed port shows the connection error, not the old authorization one.
        int closedPort;
        // Binding to port 0 and closing the socket again gives a port that nothing listens on, so
        // the next connection is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppLauncher.logIn(activity, "127.0.0.1:" + closedPort, "driver1", "secret1");
        String connectionError = activity.getString(R.string.connection_error);
        assertTrue(AppLauncher.pump(() -> AppLauncher.text(activity, R.id.LoginStatus).equals(connectionError), 20000));
    }

    @Test
    public void lineWithRussianLettersKeepsTheSecureLinkInStep() {
        AppLauncher.logIn(activity, "127.0.0.1:" + server.getPort(), "driver1", "secret1");
        // Waiting for car 11 means the login data has arrived before the test sends its own lines.
        assertTrue(AppLauncher.pump(() -> activity.talmefenService.isConnected() && activity.talmefenService.currentCarId == 11, 20000));
        TalmefenService service = activity.talmefenService;

        // The stand-in answers the car choice only if it read the line before it as sent.
        service.sendMessage("send_message 1 Еду");
        service.chooseCar(12);
        // The switch to car 12 only shows up if the server's reply to chooseCar got through.
        assertTrue(AppLauncher.pump(() -> service.currentCarId == 12, 10000));
    }
}
