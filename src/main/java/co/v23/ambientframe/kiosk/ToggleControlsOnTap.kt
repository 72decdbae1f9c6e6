/*
 * Flips showControls on every tap; detectTapGestures keeps this call suspended while it handles
 * taps.
 */
package co.v23.ambientframe.kiosk

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap toggles the controls overlay. */
internal suspend fun PointerInputScope.toggleControlsOnTap(activity: KioskActivity) {
    detectTapGestures(onTap = { activity.showControls = !activity.showControls })
}
