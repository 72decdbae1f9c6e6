/*
 * Turns a theme specification, a day or night choice and an optional typeface override into
 * concrete colours and font settings, and supplies text styles and small widgets built on them.
 * rememberAmbient decides night from the appearance settings or from the sun at the first weather
 * place, finds the selected theme and builds an Ambient through Ambient.of. The styles, Label and
 * Rule read whichever Ambient is current in LocalAmbient. When no value has been provided,
 * LocalAmbient falls back to the Gallery theme at night.
 */
package co.v23.ambientframe.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import co.v23.ambientframe.clock.parseColor
import co.v23.ambientframe.data.TypefaceChoice
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DayNight
import co.v23.ambientframe.ui.rememberNow
import co.v23.ambientframe.ui.ssp

import java.time.ZoneId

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
         * Picks the night or day palette. A typeface choice whose name appears in
         * AppFonts.OVERRIDES then replaces the display font, display weight and body font. Any
         * slot that the override leaves null comes from the theme, and so does every slot when the
         * name has no entry.
         */
        fun of(theme: ThemeSpec, night: Boolean, typeface: TypefaceChoice = TypefaceChoice.THEME): Ambient {
            val p = if (night) theme.night else theme.day
            val override = AppFonts.OVERRIDES[typeface.name]
            val disp = override?.first ?: theme.display.font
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

/**
 * The active theme + the helpers every screen uses, read via `LocalAmbient.current`.
 * Night or day comes from the appearance settings, optionally following the sun at the first place.
 */
val LocalAmbient = staticCompositionLocalOf { Ambient.of(ThemeRepository.GALLERY, night = true) }

@Composable
fun rememberAmbient(config: AppConfig, forceNight: Boolean = false): Ambient {
    val themes by ThemeRepository.themes.collectAsState()
    val now = rememberNow(60_000)
    val a = config.appearance
    val place = config.weather.places.firstOrNull()
    // forceNight takes priority over the settings. ALWAYS_DAY and ALWAYS_NIGHT are fixed, and any
    // other setting asks SunClock whether it is day, passing null coordinates when no place is
    // configured.
    val night = when {
        forceNight -> true
        a.dayNight == DayNight.ALWAYS_DAY -> false
        a.dayNight == DayNight.ALWAYS_NIGHT -> true
        else -> !SunClock.isDay(now.atZone(ZoneId.systemDefault()).toInstant(),
            ZoneId.systemDefault(), place?.latitude, place?.longitude)
    }
    // A theme from the collected list wins; otherwise ThemeRepository.find resolves the id.
    val theme = themes.firstOrNull { it.id == a.themeId } ?: ThemeRepository.find(a.themeId)
    // Keyed on theme, night and typeface, so recompositions that leave all three unchanged reuse
    // the same Ambient instead of parsing the colours again.
    return remember(theme, night, a.typeface) { Ambient.of(theme, night, a.typeface) }
}

/** Display (numeric) text style — the theme's display family, tnum, tight leading, theme tracking. */
@Composable
fun displayStyle(size: Number, weight: FontWeight? = null, color: Color? = null): TextStyle {
    // A null weight falls back to the theme's clamped display weight. tnum requests tabular
    // figures, so digits keep equal widths as numbers change.
    val a = LocalAmbient.current
    val f = a.display
    return TextStyle(color = color ?: a.fg, fontSize = ssp(size), fontWeight = weight ?: a.displayWeight,
        fontFamily = f, fontFeatureSettings = "tnum", letterSpacing = a.tracking.em,
        lineHeight = 1.0.em, lineHeightStyle = tight)
}

/** Reading (literal) text style. */
@Composable
fun bodyStyle(size: Number, weight: FontWeight? = FontWeight.Normal, color: Color? = null): TextStyle {
    // Unlike displayStyle, passing a null weight here leaves the weight unset rather than taking a
    // theme value.
    val a = LocalAmbient.current
    val f = a.body
    return TextStyle(color = color ?: a.fg, fontSize = ssp(size), fontWeight = weight,
        fontFamily = f, lineHeight = 1.4.em)
}

/** Small uppercase label with tracking. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier,
          color: Color? = null, size: Number = 13) {
    // The text is upper-cased before display and drawn in the body family, in grey unless a colour
    // is given.
    val a = LocalAmbient.current
    Text(text = text.uppercase(), modifier = modifier,
        style = TextStyle(color = color ?: a.grey, fontSize = ssp(size), fontWeight = FontWeight.SemiBold,
            fontFamily = a.body, letterSpacing = 0.14.em))
}

/** Hairline rule in the theme's rule colour. */
@Composable
fun Rule(modifier: Modifier = Modifier, color: Color? = null) {
    // A full-width box one dp tall, filled with the colour.
    Box(modifier.fillMaxWidth().height(1.dp).background(color ?: LocalAmbient.current.rule))
}

/**
 * Centres text in its line box and trims the extra space above and below, so 1.0em display lines
 * sit tightly.
 */
private val tight = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)
