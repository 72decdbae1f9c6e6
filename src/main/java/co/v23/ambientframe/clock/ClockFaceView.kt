/*
 * Draws a clock face from a FaceSpec, either as a digital text readout or as an analog dial
 * painted on a Compose Canvas. ClockFaceView chooses the path. Digital specs go to DigitalFace.
 * Analog specs may first be recoloured onto the Ambient theme, then resolved to FaceColors for the
 * night skin, and are then painted by one DrawScope lambda in a fixed layer order: bezel, dial,
 * sunburst, ticks, numerals, 24h ring, hands and cap. All sizes scale with r, half the canvas's
 * shorter side. Each angle is a fraction of a turn, with zero at twelve o'clock, growing
 * clockwise. When the spec has a backdrop image, the image is laid out first and the same lambda
 * draws over it.
 */
package co.v23.ambientframe.clock

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.ui.ServiceImage
import java.time.ZonedDateTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Indexed by hour minus one, so hour 12 maps to the last entry, XII.
 */
private val ROMAN = listOf("I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII")

/** Night-skin rule — 19:00 → 06:00. */
fun isNight(t: ZonedDateTime): Boolean = t.hour < 6 || t.hour >= 19

/** Renders any face from spec data. */
@Composable
fun ClockFaceView(
    spec: FaceSpec,
    time: ZonedDateTime,
    showSeconds: Boolean,
    use24h: Boolean,
    modifier: Modifier = Modifier,
) {
    // The early return keeps digital specs from building paints or a draw lambda they would never
    // use.
    if (spec.isDigital) {
        DigitalFace(spec, time, use24h, modifier)
        return
    }

    // Night needs both a night skin in the spec and an hour of 19 through 23 or 0 through 5.
    val night = spec.night != null && isNight(time)
    val ambient = LocalAmbient.current
    // Adaptive faces recolour onto Ambient; fixed-palette faces are day/night skinned.
    val base = if (spec.themed) {
        // Cached per spec and Ambient palette. The recoloured spec drops glow and night and makes
        // the dial fill transparent.
        remember(spec, ambient) { spec.recolor(ambient.fg, ambient.accent) }
    } else spec
    // Themed faces never take the night skin, so a themed face at 22:00 keeps its Ambient colours.
    val colors = remember(base, night) { FaceColors(base, night && !spec.themed) }

    // The Paint is keyed only on spec. Its colour and text size are set inside the draw lambda,
    // because they depend on night state and canvas size.
    val numeralsPaint = remember(spec) {
        spec.numerals?.let { n ->
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                // Unknown font names fall back to sans-serif. The light weight switches to the
                // light family only for sans; serif and mono keep their regular face.
                typeface = when (n.font) {
                    "serif" -> Typeface.SERIF
                    "mono" -> Typeface.MONOSPACE
                    else -> Typeface.SANS_SERIF
                }.let { face ->
                    when (n.weight) {
                        "bold" -> Typeface.create(face, Typeface.BOLD)
                        "light" -> if (n.font == "sans")
                            Typeface.create("sans-serif-light", Typeface.NORMAL) else face
                        else -> face
                    }
                }
            }
        }
    }
    // The ring borrows the numerals' font name, or sans when there are no numerals, but takes the
    // Numerals default weight rather than the numerals' own.
    val ring24Paint = remember(spec) {
        spec.ring24?.let { rg ->
            // Reuse builder logic inline, with the numerals' font and default weight.
            val n = FaceSpec.Numerals(color = rg.color, font = spec.numerals?.font ?: "sans")
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                typeface = when (n.font) {
                    "serif" -> Typeface.SERIF
                    "mono" -> Typeface.MONOSPACE
                    else -> Typeface.SANS_SERIF
                }.let { face ->
                    when (n.weight) {
                        "bold" -> Typeface.create(face, Typeface.BOLD)
                        "light" -> if (n.font == "sans")
                            Typeface.create("sans-serif-light", Typeface.NORMAL) else face
                        else -> face
                    }
                }
            }
        }
    }

    // Time is a key, so the lambda is rebuilt for every new time value; the backdrop branch reuses
    // this same lambda on top of the image.
    val draw: DrawScope.() -> Unit = remember(base, colors, numeralsPaint, ring24Paint, time, showSeconds) {
        {
            // On a 300 by 200 canvas r is 100, so a dial radius of 0.9 gives a 90 px dial.
            val r = size.minDimension / 2f
            val c = center
            val glow = base.glow

            // Bezel
            base.bezel?.let { bz ->
                drawCircle(parseColor(bz.color), r, c)
                // Rivets sit midway between the dial edge and the bezel's outer edge: with a dial
                // radius of 0.8 and r 100 they lie at 90.
                val rivetRadius = (base.dial.radius + 1f) * r / 2f
                fun rivetRing(count: Int) {
                    for (i in 0 until count) {
                        // The half-step offset moves rivets off the axes; with 12 rivets the first
                        // sits 15 degrees below three o'clock.
                        val a = (i + 0.5) / count * 2 * PI
                        drawCircle(
                            parseColor(bz.rivetColor), r * 0.025f,
                            Offset(c.x + cos(a).toFloat() * rivetRadius,
                                c.y + sin(a).toFloat() * rivetRadius),
                        )
                    }
                }
                rivetRing(bz.rivets)
            }

            // Dial
            val dialR = r * base.dial.radius
            // With a backdrop the fill is skipped so that the image shows through the dial.
            if (base.backdrop == null) {
                drawCircle(colors.dialFill, dialR, c)
            }
            if (base.dial.strokeWidth > 0f && base.dial.stroke != null) {
                // Insetting the circle by half the stroke width keeps the stroke's outer edge on
                // the dial radius.
                val sw = r * base.dial.strokeWidth
                if (glow != null) {
                    glowCircle(parseColor(glow.color), dialR - sw / 2, sw, glow.strength)
                }
                drawCircle(parseColor(base.dial.stroke), dialR - sw / 2, c, style = Stroke(sw))
            }

            // Sunburst
            base.sunburst?.let { s ->
                val col = parseColor(s.color)
                for (i in 0 until s.count) {
                    // Rays run from 12% of r out to 85% of the dial radius, spaced 1/count of a
                    // turn apart.
                    radial(c, r * 0.12f, dialR * 0.85f, i.toFloat() / s.count, col, width = r * 0.008f, cap = StrokeCap.Butt)
                }
            }

            // Ticks
            base.ticks?.let { tk ->
                val rOut = r * tk.outer
                for (i in 0 until 60) {
                    // Every fifth of the 60 positions is major. A tick kind with no spec is
                    // skipped, so a face can show only major or only minor ticks.
                    val isMajor = i % 5 == 0
                    val tick = if (isMajor) tk.major else tk.minor
                    if (tick == null) continue
                    val col = colors.ink(tick.color)
                    if (tick.style == "dot") {
                        // Dots are centred on the outer radius, and the tick width serves as their
                        // radius.
                        val a = i / 60.0 * 2 * PI - PI / 2
                        drawCircle(col, r * tick.width, Offset(c.x + cos(a).toFloat() * rOut, c.y + sin(a).toFloat() * rOut))
                    } else {
                        // Line ticks grow inward from the outer radius by length times r.
                        val rIn = rOut - tick.length * r
                        if (glow != null) glowLine(parseColor(glow.color), c, rIn, rOut, i / 60f, r * tick.width, glow.strength)
                        radial(c, rIn, rOut, i / 60f, col, width = r * tick.width, cap = StrokeCap.Butt)
                    }
                }
            }

            // Numerals
            if (base.numerals != null && numeralsPaint != null) {
                val n = base.numerals
                numeralsPaint.color = colors.ink(n.color).toArgb()
                numeralsPaint.textSize = r * n.size
                // Quarters style labels only 12, 3, 6 and 9; any other value labels all twelve
                // hours.
                val labels = if (n.which == "quarters") listOf(12, 3, 6, 9) else (1..12).toList()
                val canvas = drawContext.canvas
                for (h in labels) {
                    // h % 12 turns 12 into fraction zero, the top of the dial.
                    val a = (h % 12) / 12.0 * 2 * PI - PI / 2
                    val label = if (n.style == "roman") ROMAN[h - 1] else h.toString()
                    val pt = Offset(c.x + cos(a).toFloat() * r * n.radius,
                        c.y + sin(a).toFloat() * r * n.radius + numeralsPaint.textSize * 0.35f)
                    canvas.nativeCanvas.drawText(label, pt.x, pt.y, numeralsPaint)
                }
            }

            // 24h ring
            if (base.ring24 != null && ring24Paint != null) {
                val rg = base.ring24
                // Faces with r under 110 px draw no 24h ring at all.
                if (r < 110f) {
                    // skip on small faces
                } else {
                    ring24Paint.color = parseColor(rg.color).toArgb()
                    ring24Paint.textSize = r * rg.size
                    val quarters = base.numerals?.which == "quarters"
                    val canvas = drawContext.canvas
                    // k from 1 to 12 labels 13 through 24, so 24 sits at the top. With quarter
                    // numerals, 15, 18, 21 and 24 are skipped so they don't share angles with 3,
                    // 6, 9 and 12.
                    for (k in 1 until 13) {
                        if (quarters && k % 3 == 0) continue
                        val a = k / 12.0 * 2 * PI - PI / 2
                        val pt = Offset(c.x + cos(a).toFloat() * r * rg.radius,
                            c.y + sin(a).toFloat() * r * rg.radius + ring24Paint.textSize * 0.35f)
                        canvas.nativeCanvas.drawText((k + 12).toString(), pt.x, pt.y, ring24Paint)
                    }
                }
            }

            // Hands
            base.hands?.let { hs ->
                val sec = time.second + time.nano / 1_000_000_000f
                val min = time.minute + sec / 60f
                val hr = (time.hour % 12) + min / 60f
                drawHand(hs.hour, hr / 12f, r, colors, glow, isSecond = false)
                drawHand(hs.minute, min / 60f, r, colors, glow, isSecond = false)
                // The second hand uses whole seconds only, so it steps once a second instead of
                // sweeping.
                if (showSeconds) hs.second?.let { drawHand(it, time.second / 60f, r, colors, glow, isSecond = true) }
            }

            // Cap
            base.cap?.let { drawCircle(parseColor(it.color), r * it.size, c) }
        }
    }

    if (spec.backdrop == null) {
        Canvas(modifier, onDraw = draw)
    } else {
        val bd = spec.backdrop
        BoxWithConstraints(modifier, Alignment.Center) {
            // The face is square, with its side the smaller of the available width and height.
            val s = if (maxWidth < maxHeight) maxWidth else maxHeight
            // A dial fit shrinks the image to the dial radius and clips it to a circle. Any other
            // fit fills the whole square without rounding.
            val imgSize = if (bd.fit == "dial") s * spec.dial.radius else s
            val shape: Shape = if (bd.fit == "dial") CircleShape else RectangleShape
            Box(Modifier.size(imgSize).clip(shape), contentAlignment = Alignment.Center) {
                val nightTime = isNight(time)
                // At night a missing night image falls back to the day image.
                val img = if (nightTime) (bd.nightImage ?: bd.image) else bd.image
                ServiceImage(img, Modifier.requiredSize(imgSize * bd.scale))
                if (nightTime && bd.nightDim > 0f) {
                    // The black overlay's alpha is nightDim; a value of zero skips the overlay.
                    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = bd.nightDim)))
                }
            }
            // Hands/ticks over the backdrop
            Canvas(Modifier.size(s), onDraw = draw)
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────

private fun Color.hex(): String = String.format("#%08X", toArgb())

/**
 * Rewrites every colour in the spec: the second hand and the cap take the accent, and every other
 * part takes the ink.
 */
private fun FaceSpec.recolor(ink: Color, accent: Color): FaceSpec {
    // hex yields #AARRGGBB, so takeLast(6) below keeps only the RGB digits.
    val inkHex = ink.hex()
    val accentHex = accent.hex()
    // The sunburst gets the ink's RGB behind a 33 hex alpha, about 20% opacity, so its rays stay
    // faint.
    return copy(
        dial = dial.copy(fill = "#00000000", stroke = if (dial.stroke != null) inkHex else null),
        bezel = bezel?.copy(color = inkHex, rivetColor = inkHex),
        ticks = ticks?.copy(minor = ticks.minor?.copy(color = inkHex), major = ticks.major?.copy(color = inkHex)),
        numerals = numerals?.copy(color = inkHex),
        ring24 = ring24?.copy(color = inkHex),
        sunburst = sunburst?.copy(color = "#33" + inkHex.takeLast(6)),
        hands = hands?.copy(
            hour = hands.hour.copy(color = inkHex),
            minute = hands.minute.copy(color = inkHex),
            second = hands.second?.copy(color = accentHex),
        ),
        cap = cap?.copy(color = accentHex),
        glow = null,
        night = null,
        digital = digital?.copy(color = inkHex),
    )
}

private fun DrawScope.radial(
    c: Offset, rIn: Float, rOut: Float, frac: Float, color: Color, width: Float, cap: StrokeCap = StrokeCap.Round,
) {
    // Subtracting a quarter turn puts fraction 0 at twelve o'clock. Because canvas y grows
    // downward, the angle runs clockwise. A negative rIn extends the line past the centre.
    val a = 2 * frac * PI - PI / 2
    val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
    drawLine(color, Offset(c.x + ca * rIn, c.y + sa * rIn), Offset(c.x + ca * rOut, c.y + sa * rOut),
        strokeWidth = width, cap = cap)
}

private fun DrawScope.glowLine(color: Color, c: Offset, rIn: Float, rOut: Float, frac: Float, width: Float, k: Float) {
    // Two wide, faint passes drawn before the real stroke: 5x width at alpha 0.1·2k and 3x width
    // at 0.18·2k. A strength of 0.5 gives alphas 0.1 and 0.18.
    for ((wmul, alpha) in listOf(5f to 0.1f, 3f to 0.18f)) {
        radial(c, rIn, rOut, frac, color.copy(alpha = alpha * k * 2f), width * wmul)
    }
}

/**
 * Draws the same two-pass halo as glowLine, but as rings around the canvas centre.
 */
private fun DrawScope.glowCircle(color: Color, r: Float, width: Float, k: Float) {
    for ((wmul, alpha) in listOf(5f to 0.1f, 3f to 0.18f)) {
        drawCircle(color.copy(alpha = alpha * k * 2f), r, center, style = Stroke(width = width * wmul))
    }
}

private fun DrawScope.drawHand(
    h: FaceSpec.Hand, frac: Float, r: Float, colors: FaceColors, glow: FaceSpec.Glow?, isSecond: Boolean,
) {
    val c = center
    // The second hand takes its colour straight from the spec, so the night ink mapping reaches
    // only the hour and minute hands.
    val color = if (isSecond) parseColor(h.color) else colors.ink(h.color)
    val len = r * h.length
    val tail = r * h.tail
    val w = r * h.width
    // Only the "line" shape gets a glow; other shapes, including the unnamed default, are drawn
    // without one.
    if (glow != null && h.shape == "line") {
        glowLine(parseColor(glow.color), c, -tail, len, frac, w, glow.strength)
    }
    when (h.shape) {
        "taper", "diamond" -> {
            val a = 2 * frac * PI - PI / 2
            val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
            val px = -sa; val py = ca      // perpendicular
            val path = Path()
            if (h.shape == "taper") {
                // A taper hand narrows from a half-width of 0.6w at the tail end to 0.25w at the
                // tip.
                val tip = w * 0.25f; val base = w * 0.6f
                path.moveTo(c.x + ca * len + px * tip, c.y + sa * len + py * tip)
                path.lineTo(c.x - ca * tail + px * base, c.y - sa * tail + py * base)
                path.lineTo(c.x - ca * tail - px * base, c.y - sa * tail - py * base)
                path.lineTo(c.x + ca * len - px * tip, c.y + sa * len - py * tip)
            } else {
                // A diamond hand is widest, with half-width w, at the centre and comes to points
                // at the tip and tail.
                path.moveTo(c.x + ca * len, c.y + sa * len)
                path.lineTo(c.x + px * w, c.y + py * w)
                path.lineTo(c.x - ca * tail, c.y - sa * tail)
                path.lineTo(c.x - px * w, c.y - py * w)
            }
            path.close()
            drawPath(path, color)
        }
        "rect" -> radial(c, -tail, len, frac, color, w, StrokeCap.Butt)
        else -> radial(c, -tail, len, frac, color, w, StrokeCap.Round)
    }
    if (h.tip == "circle") {
        val a = 2 * frac * PI - PI / 2
        // A tip circle defaults to 6% of r when tipSize is unset.
        drawCircle(color, r * (h.tipSize ?: 0.06f), Offset(c.x + cos(a).toFloat() * len, c.y + sin(a).toFloat() * len))
    }
}

@Composable
private fun DigitalFace(spec: FaceSpec, time: ZonedDateTime, use24h: Boolean, modifier: Modifier) {
    // A spec without a digital section uses Digital defaults.
    val d = spec.digital ?: FaceSpec.Digital()
    // RoundedCornerShape(12) here means corners rounded at 12 percent of the size.
    BoxWithConstraints(
        modifier.background(parseColor(spec.dial.fill, Color.Black), RoundedCornerShape(12)),
        contentAlignment = Alignment.Center,
    ) {
        // px is the shorter side in dp, reused as an sp number, so a 200 dp box gives 52 sp
        // digits.
        val px = min(maxWidth.value, maxHeight.value)
        // 12-hour mode turns hours 0 and 12 into 12 and leaves the hour unpadded, so 13:05 shows
        // 1:05. 24-hour mode pads the hour to two digits.
        val hh = if (use24h) "%02d".format(time.hour)
        else (if (time.hour % 12 == 0) 12 else time.hour % 12).toString()
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            val s = "$hh:%02d".format(time.minute)
            val l = parseColor(d.color)
            val family = when (d.font) {
                "serif" -> FontFamily.Serif
                "mono" -> FontFamily.Monospace
                else -> FontFamily.SansSerif
            }
            val weight = when (d.weight) {
                "bold" -> FontWeight.Bold
                "light" -> FontWeight.Light
                else -> FontWeight.Normal
            }
            Text(
                s, color = l,
                fontSize = (px * 0.26f).sp,
                fontFamily = family,
                fontWeight = weight,
            )
            // The AM/PM marker appears only in 12-hour mode, at a fixed 0.55 alpha and a tenth of
            // the shorter side.
            if (!use24h) {
                Text(
                    if (time.hour < 12) "AM" else "PM",
                    color = parseColor(d.color).copy(alpha = 0.55f),
                    fontSize = (px * 0.10f).sp,
                )
            }
        }
    }
}
