package co.v23.ambientframe.clock

import androidx.compose.ui.graphics.Color

/** Dial fill and ink colours of a face, with the night palette applied when [night] is set. */
class FaceColors(spec: FaceSpec, night: Boolean) {
    val dialFill: Color =
        parseColor((if (night) spec.night?.dialFill else null) ?: spec.dial.fill, Color.Black)
    /**
     * With night ink set, ink ignores its argument and returns that colour.
     */
    private val nightInk: Color? = if (night) spec.night?.ink?.let { parseColor(it) } else null
    fun ink(hex: String): Color = nightInk ?: parseColor(hex)
}
