/*
 * Creates one Authenticator when the service is created and returns that same instance's binder on
 * every bind, so all clients reach one authenticator.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the sync account's Authenticator.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
