/*
 * Static helpers that pass a service Intent to the given activity's startForegroundService and
 * return its ComponentName result, which Android leaves null when no matching service exists; each
 * activity type gets its own overload.
 */
package kotlin.streams.jdk8

import android.content.ComponentName
import android.content.Intent
import ru.talmefen.tadriver.nonmarket.MainMaterialActivity
import ru.talmefen.tadriver.nonmarket.ServiceDialogActivity

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun startForegroundService(activity: MainMaterialActivity, intent: Intent): ComponentName? {
        return activity.startForegroundService(intent)
    }

    @JvmStatic
    fun startForegroundService(activity: ServiceDialogActivity, intent: Intent): ComponentName? {
        return activity.startForegroundService(intent)
    }
}
