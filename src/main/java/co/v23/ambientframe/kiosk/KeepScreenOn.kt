/*
 * Adds or clears the window's keep-screen-on flag to match cfg.kiosk.keepScreenOn, so turning the
 * setting off also undoes an earlier add.
 */
package co.v23.ambientframe.kiosk

import co.v23.ambientframe.data.AppConfig

/** Applies FLAG_KEEP_SCREEN_ON according to the kiosk config. */
internal fun applyKeepScreenOn(activity: KioskActivity, cfg: AppConfig) {
    if (cfg.kiosk.keepScreenOn) {
        activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
