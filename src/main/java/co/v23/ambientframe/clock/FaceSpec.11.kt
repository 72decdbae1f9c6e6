package co.v23.ambientframe.clock

import androidx.compose.ui.graphics.Color

fun parseColor(hex: String?, fallback: Color = Color.White): Color {
    if (hex == null || !hex.startsWith("#")) return fallback
    val raw = hex.drop(1)
    // Non-hex digits return the fallback instead of throwing.
    val value = raw.toLongOrNull(16) ?: return fallback
    // Length includes the leading '#': "#RRGGBB" gets full alpha, "#AARRGGBB" is used as is.
    return when (hex.length) {
        // For example, "#336699" becomes 0xFF336699, so the colour is fully opaque.
        7 -> Color(0xFF000000L or value)
        9 -> Color(value)
        else -> fallback
    }
}
