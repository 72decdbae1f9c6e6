/*
 * Sums the horizontal drag distance of each gesture and steps the display mode once, when the drag
 * ends beyond the threshold.
 */
package co.v23.ambientframe.kiosk

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Horizontal swipe steps to the next/previous display mode. */
internal suspend fun PointerInputScope.stepOnSwipe(activity: KioskActivity) {
    var total = 0f; val threshold = 120f
    detectHorizontalDragGestures(
        onDragStart = { total = 0f },
        onDragEnd = {
            when {
                // Distances are in pixels: a drag totalling -150 steps forward, while one
                // totalling -100 does nothing.
                total < -threshold -> activity.step(+1)   // swipe left -> next
                total > threshold -> activity.step(-1)   // swipe right -> previous
            }
        },
        onHorizontalDrag = { _, drag -> total += drag },
    )
}
