/*
 * Renders a single-screen view of current weather. SimpleWeather measures its padded space and
 * picks a side-by-side layout when wider than tall, or a stacked one otherwise. Either layout
 * places the same label, temperature, sky icon and detail rows. SimpleDetails emits DataRow
 * entries according to WeatherSettings toggles. SkyGlyph draws the icon from Canvas primitives
 * scaled to the shorter side of its box, with colors taken from LocalAmbient.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import co.v23.ambientframe.data.WeatherSettings
import co.v23.ambientframe.sources.Weather
import co.v23.ambientframe.sources.WeatherCodes
import co.v23.ambientframe.theme.Label
import co.v23.ambientframe.theme.Rule
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.ui.sdp
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * Formats hour without a leading zero, minutes and AM/PM marker, e.g. 6:05 PM, using the default
 * locale.
 */
private val sunFmt = DateTimeFormatter.ofPattern("h:mm a")

@Composable
fun SimpleWeather(w: Weather, s: WeatherSettings) {
    val a = LocalAmbient.current
    BoxWithConstraints(Modifier.fillMaxSize().background(a.surface).padding(horizontal = sdp(40), vertical = sdp(32))) {
        // The padding sits before BoxWithConstraints, so these bounds are the inner size. A square
        // area counts as not wide and gets the stacked layout.
        val wide = maxWidth > maxHeight
        // Wide layouts scale the icon from height, others from width. For example, an inner height
        // of 400dp gives an 88dp icon.
        val iconSize = if (wide) maxHeight * 0.22f else maxWidth * 0.24f
        // Keeps only the text before the first comma, so "Paris, France" becomes "Paris — Now". A
        // name without a comma is used whole.
        val label = if (s.simpleShowCity) "${w.place.name.substringBefore(",")} — Now" else "Now"
        // Held as lambdas so the same content can be emitted from whichever branch runs below.
        val temp = @Composable { SimpleTemperature(w, wide) }
        val details = @Composable { SimpleDetails(w, s) }
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                // The weights split the width left after the fixed 32-sdp spacer. SpaceBetween
                // pins the label to the top and the temperature to the bottom.
                Column(Modifier.weight(0.62f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween) {
                    Label(label)
                    temp()
                }
                Spacer(Modifier.width(sdp(32)))
                Column(Modifier.weight(0.38f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween) {
                    // The End-aligned row pushes the glyph to the right edge of the narrower
                    // column.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        SkyGlyph(WeatherCodes.kind(w.code), w.isDay, iconSize)
                    }
                    details()
                }
            }
        } else {
            // Stacks the header row, temperature and details, spreading the free height between
            // them.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Label(label)
                    SkyGlyph(WeatherCodes.kind(w.code), w.isDay, iconSize)
                }
                temp()
                details()
            }
        }
    }
}

/** The temperature, large; larger still in the wide layout. */
@Composable
private fun SimpleTemperature(w: Weather, wide: Boolean) {
    // roundToInt rounds ties upward, so 21.5 shows 22° and -2.5 shows -2°.
    Text("${w.temp.roundToInt()}°", style = displayStyle(if (wide) 150 else 120, FontWeight.Light))
}

/** Today's high and low and the sun's times, each shown as its toggle in [s] asks. */
@Composable
private fun SimpleDetails(w: Weather, s: WeatherSettings) {
    Column {
        // The first daily entry is treated as today. An empty list hides the high/low row even
        // when its toggle is on.
        val today = w.daily.firstOrNull()
        if (s.simpleShowHighLow && today != null) {
            DataRow("High / Low", "${today.max.roundToInt()}° / ${today.min.roundToInt()}°")
        }
        if (s.simpleShowSun) {
            // Each time is shown only when present, so sunrise can appear without sunset.
            w.sunrise?.let { DataRow("Sunrise", it.format(sunFmt)) }
            w.sunset?.let { DataRow("Sunset", it.format(sunFmt)) }
        }
    }
}

@Composable
fun DataRow(label: String, value: String) {
    val a = LocalAmbient.current
    // A rule is drawn above every row, so stacked rows are separated by lines.
    Rule()
    Row(Modifier.fillMaxWidth().padding(vertical = sdp(9)), verticalAlignment = Alignment.CenterVertically) {
        // The label's weight takes all spare width, which pushes the value to the right edge.
        Text(label, style = bodyStyle(13, color = a.grey), modifier = Modifier.weight(1f))
        Text(value, style = displayStyle(19, FontWeight.Medium))
    }
}

// Draws a simple weather icon for the given sky kind.
@Composable
fun SkyGlyph(kind: SkyKind, isDay: Boolean, size: Dp) {
    val a = LocalAmbient.current
    val fg = a.fg
    val accent = a.accent
    Box(Modifier.size(size)) {
        Canvas(Modifier.fillMaxSize()) {
            // s is the shorter side, and every coordinate below is a fraction of it. With s =
            // 100px, the day sun has a radius of 42px. Fractional offsets anchor to the top-left,
            // except CLEAR, which uses center.
            val s = this.size.minDimension
            fun cloud(cx: Float, cy: Float, r: Float) {
                drawCircle(fg, r, center = Offset(cx, cy), style = Stroke(s * 0.05f))
            }
            when (kind) {
                // The night crescent is a full fg disc partly covered by an a.bg disc. With s =
                // 100, the disc has radius 38 and the mask has radius 32, shifted 16 right and 10
                // up.
                SkyKind.CLEAR -> if (isDay) drawCircle(accent, s * 0.42f, center) else {
                    drawCircle(fg, s * 0.38f, center); drawCircle(a.bg, s * 0.32f, Offset(center.x + s * 0.16f, center.y - s * 0.10f))
                }
                SkyKind.PARTLY -> {
                    drawCircle(if (isDay) accent else fg, if (isDay) s * 0.24f else s * 0.18f,
                        if (isDay) Offset(s * 0.66f, s * 0.32f) else Offset(s * 0.68f, s * 0.30f))
                    // This disc is slightly larger than the cloud ring and is drawn after the sun.
                    // It erases the overlapping part of the sun before the ring is stroked, so the
                    // order matters.
                    drawCircle(a.bg, s * 0.32f, Offset(s * 0.40f, s * 0.60f)) // gap
                    cloud(s * 0.40f, s * 0.60f, s * 0.30f)
                }
                SkyKind.CLOUDY -> {
                    cloud(s * 0.38f, s * 0.55f, s * 0.30f); cloud(s * 0.66f, s * 0.45f, s * 0.26f)
                }
                // Four bars at heights 0.25, 0.42, 0.59 and 0.76 of s.
                SkyKind.FOG -> for (i in 0 until 4) drawLine(fg, Offset(s * 0.08f, s * (0.25f + i * 0.17f)),
                    Offset(s * 0.92f, s * (0.25f + i * 0.17f)), strokeWidth = s * 0.05f, cap = StrokeCap.Butt)
                // Each pair is a streak's start as x and y fractions. Every streak runs 0.09 left
                // and 0.31 down, in two rows of three.
                SkyKind.RAIN -> for (i in listOf(0.27f to 0.10f, 0.52f to 0.10f, 0.77f to 0.10f, 0.40f to 0.55f, 0.65f to 0.55f, 0.90f to 0.55f))
                    drawLine(fg, Offset(s * i.first, s * i.second), Offset(s * (i.first - 0.09f), s * (i.second + 0.31f)), strokeWidth = s * 0.05f, cap = StrokeCap.Butt)
                SkyKind.SNOW -> for (i in listOf(0.25f to 0.25f, 0.50f to 0.18f, 0.75f to 0.25f, 0.35f to 0.55f, 0.65f to 0.55f, 0.50f to 0.85f)) {
                    drawCircle(fg, s * 0.06f, Offset(s * i.first, s * i.second))
                }
                SkyKind.STORM -> {
                    // A closed six-point polygon forming a bolt, filled with the accent color.
                    drawPath(Path().apply {
                        moveTo(s * 0.62f, s * 0.04f); lineTo(s * 0.26f, s * 0.56f); lineTo(s * 0.50f, s * 0.56f)
                        lineTo(s * 0.38f, s * 0.96f); lineTo(s * 0.76f, s * 0.40f); lineTo(s * 0.52f, s * 0.40f); close()
                    }, accent)
                }
            }
        }
    }
}
