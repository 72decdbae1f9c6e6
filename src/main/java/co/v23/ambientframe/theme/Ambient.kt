package co.v23.ambientframe.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import co.v23.ambientframe.clock.parseColor
import co.v23.ambientframe.data.TypefaceChoice

data class Ambient(
    val theme: ThemeSpec,
    val night: Boolean,
    val bg: Color,
    val surface: Color,
    val fg: Color,
    val grey: Color,
    val rule: Color,
    val accent: Color,
    val display: FontFamily,
    val displayWeight: FontWeight,
    val tracking: Float,
    val body: FontFamily,
) {
    companion object {
        /**
         * Builds the resolved palette and fonts for one theme, mode and typeface choice.
         */
        fun of(theme: ThemeSpec, night: Boolean, typeface: TypefaceChoice = TypefaceChoice.THEME): Ambient {
            val p = if (night) theme.night else theme.day
            // A typeface name missing from OVERRIDES yields null, so the theme's own fonts apply.
            @Suppress("UNCHECKED_CAST")
            val override = AppFonts.OVERRIDES[typeface.name] as Triple<String, Int, String>?
            val disp = override?.first ?: theme.display.font
            // This weight is unclamped; it is limited to the display family's range below.
            val wRaw = override?.second ?: theme.display.weight
            val bod = override?.third ?: theme.body.font
            return Ambient(
                theme = theme,
                night = night,
                bg = parseColor(p.bg, Color.Black),
                // With a backdrop image, keep surfaces transparent so the image shows through.
                surface = if (theme.backdrop != null) Color.Transparent else parseColor(p.bg, Color.Black),
                fg = parseColor(p.fg),
                grey = parseColor(p.grey, Color.Gray),
                rule = parseColor(p.rule, Color.DarkGray),
                accent = parseColor(p.accent, Color.Red),
                display = AppFonts.family(disp),
                // Clamp the weight to what the applied display family supports.
                displayWeight = FontWeight(AppFonts.clampWeight(disp, wRaw)),
                // Typeface overrides use a fixed, slightly tighter tracking.
                tracking = if (override != null) -0.03f else theme.display.tracking,
                body = AppFonts.family(bod),
            )
        }
    }
}
