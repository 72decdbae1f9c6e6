package co.v23.ambientframe.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the [android.content.pm.PackageInstaller] session result and hands it to [Updater]. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Updater.onInstallStatus(context, intent)
    }
}
