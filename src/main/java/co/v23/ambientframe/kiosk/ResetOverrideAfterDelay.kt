/*
 * Clears the override after a fixed 30-minute delay, but only if one was set when called.
 */
package co.v23.ambientframe.kiosk

import kotlinx.coroutines.delay

/** After 30 minutes of no remote input, return to schedule-driven. */
internal suspend fun resetOverrideAfterDelay(activity: KioskActivity) {
    if (activity.overrideMode != null) {
        delay(1_800_000L)
        activity.overrideMode = null
    }
}
