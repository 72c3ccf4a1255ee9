/*
 * Wraps the Play Core in-app update API. checkForUpdates fetches update info, caches it and
 * reports one UpdateStatus to the callback. requestUpdate starts the update flow from that cached
 * info, so it does nothing until a check has succeeded. A flexible update registers a listener
 * that reports onUpdateDownloaded, after which completeUpdate installs the download.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

class CheckUpdateGooglePlay {

    /**
     * DOWNLOADED means a flexible update has finished downloading and waits for completeUpdate;
     * HIGH and LOW follow the update priority.
     */
    enum UpdateStatus {
        NONE,
        LOW,
        HIGH,
        DOWNLOADED
    }

    interface CheckUpdatesCallback {
        void onCheckResult(UpdateStatus status);

        void onUpdateDownloaded();
    }

    private final AppUpdateManager appUpdateManager;
    private AppUpdateInfo updateInfo;
    private final CheckUpdatesCallback callback;
    private final InstallStateUpdatedListener updatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(@NonNull InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                callback.onUpdateDownloaded();
                // The listener removes itself once the download finishes, so onUpdateDownloaded
                // fires once per registration. A cancelled or failed download ends it too.
                appUpdateManager.unregisterListener(updatedListener);
            } else if (state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.FAILED) {
                appUpdateManager.unregisterListener(updatedListener);
            }
        }
    };

    CheckUpdateGooglePlay(Context context, CheckUpdatesCallback callback) {
        this.appUpdateManager = AppUpdateManagerFactory.create(context);
        this.callback = callback;
    }

    void checkForUpdates() {

        // Only success is handled, so the callback is not called when the info request fails.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(updateInfo -> {

            this.updateInfo = updateInfo;
            // Checked before availability, so an update that has already downloaded is reported as
            // DOWNLOADED.
            if (updateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                callback.onCheckResult(UpdateStatus.DOWNLOADED);
            } else if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // Priority 5 is treated as high. requestUpdate starts an immediate update for it
                // where one is allowed, and a flexible update otherwise.
                if (updateInfo.updatePriority() == 5) {
                    callback.onCheckResult(UpdateStatus.HIGH);
                } else {
                    callback.onCheckResult(UpdateStatus.LOW);
                }
            } else {
                callback.onCheckResult(UpdateStatus.NONE);
            }

        });
    }

    /**
     * Priority 5 with immediate updates allowed gives IMMEDIATE; priority 5 without it, or any
     * other priority, gives FLEXIBLE.
     */
    void requestUpdate(Activity act, int reqCode) {
        if (updateInfo == null) {
            return;
        }

        int updateType = (updateInfo.updatePriority() == 5 && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;

        if (updateType == AppUpdateType.FLEXIBLE) {
            // Only flexible updates are tracked, since their download finishes in the background
            // and needs completeUpdate.
            appUpdateManager.registerListener(updatedListener);
        }

        try {
            appUpdateManager.startUpdateFlowForResult(updateInfo, updateType, act, reqCode);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs a downloaded flexible update; Play Core restarts the app to do so.
     */
    void completeUpdate() {
        appUpdateManager.completeUpdate();
    }

}
