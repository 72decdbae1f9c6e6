package co.v23.ambientframe.ui.settings

import co.v23.ambientframe.update.Updater

/**
 * Manual trigger of an update check via [Updater.checkAndInstall].
 */
private suspend fun checkAndInstallUpdate() {
    // Exceptions from checkAndInstall are not caught here and reach the caller.
    Updater.checkAndInstall()
}
