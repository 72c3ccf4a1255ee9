package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The floating taximeter draws over other apps, which needs the overlay permission from API 23.
 */
class ExternalTaxometer {
    static boolean canBeShown(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen where the user grants the overlay permission to this app.
     */
    static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
