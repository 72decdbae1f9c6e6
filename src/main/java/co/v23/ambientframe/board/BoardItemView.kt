package co.v23.ambientframe.board

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import co.v23.ambientframe.clock.parseColor
import co.v23.ambientframe.sync.LibrarySync
import co.v23.ambientframe.theme.AppFonts
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.ui.ServiceImage
import co.v23.ambientframe.ui.rememberNow
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/** Dark ink for text on paper when the item names no colour. */
private val Ink = Color(0xFF222222)

/**
 * Draws one board item inside the box [BoardCanvas] placed for it: item.w of the board wide, and
 * item.h of it high or as high as the content when h is unset. Sizes follow the board: one unit is
 * 1/400 of its shorter side (as for the background textures), so item.size is a text size in those
 * units. Colours are "#RRGGBB" or "#AARRGGBB". A kind this version does not know draws nothing.
 */
@Composable
fun BoardItemView(item: BoardItem, w: Int, h: Int) {
    val u = minOf(w, h) / 400f
    // A fixed box is filled; otherwise only the width is, and the content sets the height.
    val box = if (item.h != null) Modifier.fillMaxSize() else Modifier.fillMaxWidth()
    when (item.kind) {
        "note" -> Paper(item, u, box, Color(0xFFFFE680)) {
            ItemText(item, u, parseColor(item.textColor, Ink), "caveat", 22f)
        }
        "text" -> ItemText(item, u, parseColor(item.textColor ?: item.color, Ink), null, 28f, box, item.shadow)
        "photo", "photos" -> Photos(item, u, box)
        "checklist" -> Paper(item, u, box, Color.White) { Checklist(item, u) }
        "emoji", "sticker" -> Sticker(item, box)
        "shape" -> ShapeItem(item, u, box)
        "countdown" -> Paper(item, u, box, Color.White) { Countdown(item, u) }
    }
}

@Composable
private fun Float.pxToDp(): Dp = with(LocalDensity.current) { toDp() }

@Composable
private fun Float.pxToSp(): TextUnit = with(LocalDensity.current) { toSp() }

/** A card in [base] (or item.color) with an optional drop shadow and pin, padded around [content]. */
@Composable
private fun Paper(item: BoardItem, u: Float, modifier: Modifier, base: Color, content: @Composable () -> Unit) {
    Box(
        modifier
            .then(if (item.shadow) Modifier.shadow((4f * u).pxToDp()) else Modifier)
            .background(parseColor(item.color, base)),
    ) {
        Box(Modifier.fillMaxWidth().padding((10f * u).pxToDp())) { content() }
        Pin(item.pin, u)
    }
}

/** "tape" is a strip across the top edge; any other value but "none" is a push pin, coloured if it is a colour. */
@Composable
private fun BoxScope.Pin(pin: String?, u: Float) {
    if (pin == null || pin == "none") return
    Canvas(Modifier.matchParentSize()) {
        val c = Offset(size.width / 2f, if (pin == "tape") 0f else 7f * u)
        if (pin == "tape") {
            rotate(-4f, c) { drawRect(Color(0xB3F3E9C6), Offset(c.x - 28f * u, c.y - 8f * u), Size(56f * u, 16f * u)) }
        } else {
            drawCircle(Color(0x40000000), 5f * u, c + Offset(1.5f * u, 2f * u))
            drawCircle(parseColor(pin, Color(0xFFE8453C)), 5f * u, c)
            drawCircle(Color.White.copy(alpha = 0.6f), 1.6f * u, c - Offset(1.5f * u, 1.5f * u))
        }
    }
}

/** item.text in item.font (else [font], else the theme's display face), with outline and shadow when asked. */
@Composable
private fun ItemText(
    item: BoardItem,
    u: Float,
    color: Color,
    font: String?,
    size: Float,
    modifier: Modifier = Modifier,
    shadow: Boolean = false,
) {
    val text = item.text ?: return
    val style = TextStyle(
        color = color,
        fontSize = ((item.size ?: size) * u).pxToSp(),
        fontFamily = (item.font ?: font)?.let { AppFonts.family(it) } ?: LocalAmbient.current.display,
        textAlign = when (item.align) {
            "center" -> TextAlign.Center
            "right", "end" -> TextAlign.End
            else -> TextAlign.Start
        },
        shadow = if (shadow) Shadow(Color(0x73000000), Offset(0f, 2f * u), 4f * u) else null,
    )
    Box(modifier) {
        // The outline is the same text stroked underneath, so the fill stays whole on top.
        item.outline?.let {
            Text(text, Modifier.fillMaxWidth(), style = style.copy(color = parseColor(it, Color.Black), drawStyle = Stroke(3f * u, join = StrokeJoin.Round)))
        }
        Text(text, Modifier.fillMaxWidth(), style = style)
    }
}

/**
 * The item's photo and photos; with none listed, the newest synced library photos (of item.album
 * when set), item.count of them (1 for a photo, 4 for photos). A "polaroid" frame is white with
 * the caption on its wide bottom edge; any other frame but "none" is a border in that colour.
 */
@Composable
private fun Photos(item: BoardItem, u: Float, modifier: Modifier) {
    val library by LibrarySync.photos.collectAsState()
    val srcs = (listOfNotNull(item.photo) + item.photos).ifEmpty {
        library.filter { item.album == null || it.albumId == item.album }
            .take(item.count ?: if (item.kind == "photo") 1 else 4).map { it.file.path }
    }
    if (srcs.isEmpty()) return
    val polaroid = item.frame == "polaroid"
    val border = if (item.frame == null || item.frame == "none") 0f else if (polaroid) 6f * u else 5f * u
    val frameColor = if (polaroid || border == 0f) Color.White else parseColor(item.frame, Color.White)
    Box(
        modifier
            .then(if (item.shadow) Modifier.shadow((4f * u).pxToDp()) else Modifier)
            .then(if (border > 0f) Modifier.background(frameColor).padding(border.pxToDp()) else Modifier),
    ) {
        Column(if (item.h != null) Modifier.fillMaxSize() else Modifier.fillMaxWidth()) {
            val area = if (item.h != null) Modifier.fillMaxWidth().weight(1f)
            else Modifier.fillMaxWidth().aspectRatio(if (polaroid) 1f else 4f / 3f)
            PhotoArea(srcs, item, u, area)
            item.caption?.let {
                Text(
                    it,
                    Modifier.fillMaxWidth().padding(top = (if (polaroid) 8f * u else 4f * u).pxToDp()),
                    style = TextStyle(
                        color = parseColor(item.textColor, if (border > 0f) Ink else Color.White),
                        fontSize = ((item.size ?: 16f) * u).pxToSp(),
                        fontFamily = AppFonts.family(item.font ?: "caveat"),
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
        Pin(item.pin, u)
    }
}

/** One photo; several as a "grid", or else one at a time, changing every item.change seconds (8 by default). */
@Composable
private fun PhotoArea(srcs: List<String>, item: BoardItem, u: Float, modifier: Modifier) {
    if (srcs.size == 1) {
        ServiceImage(srcs[0], modifier)
    } else if (item.layout == "grid") {
        // The smallest square grid that holds them all: 4 photos in 2 × 2, 5 in 3 columns.
        val cols = ceil(sqrt(srcs.size.toFloat())).toInt()
        val gap = u.pxToDp()
        Column(modifier) {
            srcs.chunked(cols).forEach { row ->
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    row.forEach { ServiceImage(it, Modifier.weight(1f).fillMaxHeight().padding(gap)) }
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    } else {
        var i by remember(srcs) { mutableIntStateOf(0) }
        LaunchedEffect(srcs, item.change) {
            // At least a second per photo, whatever item.change says.
            val ms = ((item.change ?: 8f) * 1000).toLong().coerceAtLeast(1000)
            while (true) { delay(ms); i++ }
        }
        Crossfade(srcs[i % srcs.size], modifier, tween(900), label = "board photos") { ServiceImage(it, Modifier.fillMaxSize()) }
    }
}

@Composable
private fun Checklist(item: BoardItem, u: Float) {
    val ink = parseColor(item.textColor, Ink)
    val style = TextStyle(color = ink, fontSize = ((item.size ?: 18f) * u).pxToSp(), fontFamily = AppFonts.family(item.font ?: "caveat"))
    Column(verticalArrangement = Arrangement.spacedBy((3f * u).pxToDp())) {
        item.title?.let { Text(it, style = style.copy(fontSize = style.fontSize * 1.2f, fontWeight = FontWeight.Bold)) }
        item.items.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (c.done) "\u2611" else "\u2610", style = style.copy(fontFamily = null))
                Spacer(Modifier.width((6f * u).pxToDp()))
                // Done entries are struck through and faded.
                Text(c.text, style = if (c.done) style.copy(color = ink.copy(alpha = 0.5f), textDecoration = TextDecoration.LineThrough) else style)
            }
        }
    }
}

/** item.image as a picture, else item.emoji (or its text) drawn as large as the box is wide. */
@Composable
private fun Sticker(item: BoardItem, modifier: Modifier) {
    item.image?.let { ServiceImage(it, modifier.aspectRatio(1f)); return }
    val emoji = item.emoji ?: item.text ?: return
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // 0.8 of the width leaves room for the glyph's side bearings.
        Text(emoji, style = TextStyle(fontSize = (constraints.maxWidth * 0.8f).pxToSp(), textAlign = TextAlign.Center))
    }
}

/**
 * A "circle", "rounded" rectangle, "star", "heart" or (else) rectangle in item.fill, or across the
 * item.palette colours when it has two or more, outlined in item.stroke; item.text sits centred on
 * it. Without item.h the shape is square.
 */
@Composable
private fun ShapeItem(item: BoardItem, u: Float, modifier: Modifier) {
    val solid = parseColor(item.fill ?: item.color, Color(0xFFF2C14E))
    val paint = item.palette.takeIf { it.size > 1 }?.let { p -> Brush.linearGradient(p.map { parseColor(it, solid) }) } ?: SolidColor(solid)
    val stroke = item.stroke?.let { parseColor(it, Ink) }
    Box(if (item.h != null) modifier else modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            if (item.shape == "heart") {
                // heart() reaches about 0.8·s either side and from 0.85·s above to 0.35·s below c.
                heart(Offset(size.width / 2f, size.height * 0.62f), minOf(size.width / 1.7f, size.height / 1.25f), solid)
                return@Canvas
            }
            val p = Path()
            when (item.shape) {
                "circle" -> p.addOval(Rect(Offset.Zero, size))
                "rounded" -> p.addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(size.minDimension * 0.15f)))
                "star" -> for (i in 0 until 10) {
                    // Ten corners alternating between the outer and inner radius, starting at the top.
                    val r = if (i % 2 == 0) 0.5f else 0.2f
                    val a = -PI / 2 + i * PI / 5
                    val x = center.x + cos(a).toFloat() * r * size.width
                    val y = center.y + sin(a).toFloat() * r * size.height
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                else -> p.addRect(Rect(Offset.Zero, size))
            }
            p.close()
            drawPath(p, paint)
            stroke?.let { drawPath(p, it, style = Stroke(3f * u)) }
        }
        ItemText(item, u, parseColor(item.textColor, Ink), null, 22f)
    }
}

/** Whole days from today to item.to (a date, or a date-time whose date counts); 0 once it has come. */
@Composable
private fun Countdown(item: BoardItem, u: Float) {
    val today = rememberNow(60_000L).toLocalDate()
    val target = item.to?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return
    val days = ChronoUnit.DAYS.between(today, target).coerceAtLeast(0)
    val style = TextStyle(
        color = parseColor(item.textColor, Ink),
        fontSize = ((item.size ?: 18f) * u).pxToSp(),
        fontFamily = item.font?.let { AppFonts.family(it) } ?: LocalAmbient.current.display,
        textAlign = TextAlign.Center,
    )
    Column(Modifier.fillMaxWidth()) {
        Text("$days", Modifier.fillMaxWidth(), style = style.copy(fontSize = style.fontSize * 2.5f, fontWeight = FontWeight.Bold))
        Text(if (days == 1L) "day" else "days", Modifier.fillMaxWidth(), style = style)
        item.label?.let { Text(it, Modifier.fillMaxWidth(), style = style) }
    }
}
