/*
 * Opens the kiosk after boot when kiosk.launchOnBoot is on, and again after the app replaced
 * itself (an update) when the kiosk was on screen at the time.
 */
package co.v23.ambientframe.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.v23.ambientframe.App
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Starts [KioskActivity] on BOOT_COMPLETED and MY_PACKAGE_REPLACED when the kiosk asks for it. */
class StartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val start = when (intent.action) {
            // One small DataStore read; it returns well within the receiver's time.
            Intent.ACTION_BOOT_COMPLETED -> runBlocking {
                (context.applicationContext as App).configRepository.config.first().kiosk.launchOnBoot
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> KioskActivity.wasShowing(context)
            else -> false
        }
        if (start) {
            context.startActivity(
                Intent(context, KioskActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
