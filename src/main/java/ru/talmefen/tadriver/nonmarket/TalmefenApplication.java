package ru.talmefen.tadriver.nonmarket;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the restore-password threads, which are built without one
 * and read the auth server's address from the settings.
 */
public class TalmefenApplication extends Application {

    /**
     * The setting that points the auth server elsewhere, e.g. "http://127.0.0.1:8080/authserver/".
     */
    static final String AUTH_SERVER = "auth_server";

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    static String authServerUrl(String script) {
        return appContext.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE)
                .getString(AUTH_SERVER, "https://auth.example/authserver/") + script;
    }

    /**
     * The settings that point the map tiles and the driving routes elsewhere, e.g.
     * "http://127.0.0.1:8000/1/osm-map/" and "http://127.0.0.1:8000/".
     */
    public static final String TILE_SERVER = "tile_server";
    public static final String ROUTE_SERVER = "route_server";

    static String hostSetting(String key, String placeholder) {
        return appContext.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE).getString(key, placeholder);
    }
}
