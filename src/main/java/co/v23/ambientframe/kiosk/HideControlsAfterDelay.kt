/*
 * Hides the controls six seconds later, but only if they were showing when called.
 */
package co.v23.ambientframe.kiosk

import kotlinx.coroutines.delay

/** Auto-hides the controls overlay after 6 seconds. */
internal suspend fun hideControlsAfterDelay(activity: KioskActivity) {
    if (activity.showControls) {
        delay(6_000L)
        activity.showControls = false
    }
}
