package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppLauncher;
import standin.DispatchServer;

/**
 * Restoring the password by phone, logout and exit, self-update and diagnostics against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {
    private DispatchServer server;
    private MainMaterialActivity activity;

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

    private boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void restorePasswordByPhoneStoresAccountForNextLogin() {
        activity.sPref.edit().putString(TalmefenApplication.AUTH_SERVER, "http://127.0.0.1:" + server.getPort() + "/authserver/").apply();
        activity.findViewById(R.id.bRestorePassword).performClick();
        assertTrue(AppLauncher.pump(() -> shown(R.id.etCaptcha) && activity.findViewById(R.id.etCaptcha).isEnabled(), 10000));

        type(R.id.etPhoneNumber, "+7 900 12");
        type(R.id.etCaptcha, server.auth.lastCaptcha());
        activity.findViewById(R.id.bGetSMSCode).performClick();
        assertEquals(activity.getString(R.string.phone_number_error), ((TextInputLayout) activity.findViewById(R.id.tilPhoneNumber)).getError());

        type(R.id.etPhoneNumber, "9001234567");
        activity.findViewById(R.id.bGetSMSCode).performClick();
        assertTrue(AppLauncher.pump(() -> shown(R.id.etSMSCode), 10000));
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
}
