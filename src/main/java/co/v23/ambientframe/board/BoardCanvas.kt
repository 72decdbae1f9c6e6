/*
 * Draws a whole board as layers in one full-size box: a base colour with either a photo or a
 * seeded procedural texture, then every item placed from normalized coordinates, then an optional
 * particle overlay. A single elapsed-seconds State is created once and passed to every item and to
 * the overlay. It is read only inside graphicsLayer and Canvas draw blocks, so each frame updates
 * the layers and drawing without changing the composition. Entrance animations run separately, one
 * Animatable per item id. Texture noise and particles come from Random seeded with string hashes,
 * so they repeat identically on every redraw.
 */
package co.v23.ambientframe.board

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import co.v23.ambientframe.clock.parseColor
import co.v23.ambientframe.ui.ServiceImage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Renders a Board: background, item layers with looping animations driven by a single shared
 * clock, and an optional board-wide particle effect.
 */
@Composable
fun BoardCanvas(board: Board, modifier: Modifier = Modifier) {
    // Entrances are not counted here because they run on their own Animatable, so a board whose
    // only motion is an entrance keeps a static clock of 0.
    val anyAnim = board.items.any { it.anim != "none" } || board.effect.kind != "none"
    val time = rememberBoardTime(anyAnim)

    BoxWithConstraints(modifier.fillMaxSize()) {
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        BoardBackground(board.background)
        // The sorted index feeds the zIndex tiebreak in PlacedItem, and key(item.id) keeps each
        // item's remembered entrance state tied to its id when the order changes.
        board.items.sortedWith(BoardItemZComparator()).forEachIndexed { i, item ->
            key(item.id) { PlacedItem(item, w, h, time, i) }
        }
        // Emitted last, so it draws above any sibling with an equal zIndex.
        if (board.effect.kind != "none") BoardEffect(board.effect, time)
    }
}

/** Animated elapsed seconds only while needed; a static 0f otherwise. */
@Composable
private fun rememberBoardTime(moving: Boolean): State<Float> {
    // Without looping motion, nothing needs per-frame ticks, so a plain remembered 0 avoids
    // running a frame loop.
    if (!moving) return remember { mutableFloatStateOf(0f) }
    return produceState(0f) {
        // The first frame's timestamp is the origin, so time starts at 0 rather than at the frame
        // clock's absolute value.
        val start = withFrameMillis { it }
        // Runs until produceState cancels the coroutine when this leaves composition; a frame 2500
        // ms after the origin gives 2.5f.
        while (true) withFrameMillis { value = (it - start) / 1000f }
    }
}

/**
 * Maps the low 16 bits of the id hash onto 0..2π (0 gives 0, 0xffff gives 2π), so items sharing a
 * loop are out of step, while the same id always gets the same phase.
 */
private fun phaseOf(id: String): Float = (id.hashCode().and(0xffff) / 65535f) * 2f * PI.toFloat()

@Composable
private fun PlacedItem(item: BoardItem, w: Int, h: Int, time: State<Float>, order: Int) {
    // Entrance is fire-once per item.
    val enter = remember(item.id) { Animatable(if (item.enter == "none") 1f else 0f) }
    // Keyed on id only, so changing enter or delay for an existing id does not replay the
    // entrance.
    LaunchedEffect(item.id) {
        // Items without an entrance started at 1f, so there is nothing to animate.
        if (item.enter == "none") return@LaunchedEffect
        // A fixed 250 ms is added to the item's delay in seconds; a delay of 0.5 waits 750 ms.
        delay((item.delay * 1000).toLong() + 250)
        // The write duration grows with text length: 20 chars gives 1500 ms, null text counts as
        // 10 (1050 ms), and 80 chars would be 4200 but is capped at 4000. The springs can
        // overshoot 1, which is why alphas below are clamped.
        when (item.enter) {
            "pop" -> enter.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f)) // lively bounce
            "drop" -> enter.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 120f)) // thud with overshoot
            "write" -> enter.animateTo(1f, tween(((item.text?.length ?: 10) * 45 + 600).coerceAtMost(4000), easing = LinearEasing))
            else -> enter.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        }
    }

    val ph = phaseOf(item.id)
    // Sway is the only loop that changes the pivot, applied at the end of the layer block.
    val sway = item.anim == "sway"

    // stacking via z; size boxes the content; position centers on the normalized point
    val placement = Modifier
        .zIndex(item.z + order * 0.001f)
        .layout { measurable, _ ->
            val boxW = (item.w * w).roundToInt().coerceAtLeast(1)
            // Width is fixed at item.w of the board width and is at least 1 px (0.25 of 1080 gives
            // 270). With h set, height is fixed too; otherwise height may be anything from 0 to
            // 1.2× the board height.
            val constraints = item.h?.let { Constraints.fixed(boxW, (it * h).roundToInt().coerceAtLeast(1)) }
                ?: Constraints(boxW, boxW, 0, (h * 1.2f).roundToInt())
            // The incoming constraints are ignored, so item size depends only on the board size
            // and the item fractions.
            val p = measurable.measure(constraints)
            layout(p.width, p.height) {
                // Offsets by half the measured size so item.x and item.y mark the centre: x 0.5 on
                // 1080 px with a 270 px box places it at 405.
                p.place(((item.x * w) - p.width / 2f).roundToInt(), ((item.y * h) - p.height / 2f).roundToInt())
            }
        }
        .graphicsLayer {
            // Reading both states here updates only the layer each frame, without remeasuring or
            // recomposing.
            val t = time.value
            val e = enter.value
            var rot = item.rotate
            var dy = 0f
            var sc = 1f
            var op = 1f
            // Loops add to one another's base values. Bounce lifts by up to 3% of height every 1.2
            // s, spin turns 30° per second (a full turn in 12 s), pulse scales ±4%, and shimmer
            // keeps alpha between 0.78 and 1.
            when (item.anim) { // ongoing, looping
                "bounce" -> dy -= abs(sin(PI.toFloat() * t / 1.2f + ph)) * 0.03f * h
                "wiggle" -> rot += sin(2f * PI.toFloat() * t / 1.6f + ph) * 3f
                "spin" -> rot += (t * 30f) % 360f
                "sway" -> rot += sin(2f * PI.toFloat() * t / 4f + ph) * 4f
                "float" -> dy += sin(2f * PI.toFloat() * t / 5f + ph) * 0.012f * h
                "pulse" -> sc *= 1f + sin(2f * PI.toFloat() * t / 2.4f + ph) * 0.04f
                "shimmer" -> op *= 0.78f + 0.22f * (0.5f + 0.5f * sin(2f * PI.toFloat() * t / 2f + ph))
            }
            // Entrance progress e runs 0→1. Pop grows from 0.4 to full scale. Drop starts 45% of
            // the height higher and tilted 12°, and is fully opaque once e reaches 1/3. Slide
            // starts half the board width to the left.
            when (item.enter) { // one-shot entrance
                "pop" -> { sc *= 0.4f + 0.6f * e; op *= e.coerceIn(0f, 1f) }
                "drop" -> { dy -= (1f - e) * 0.45f * h; rot += (1f - e) * 12f; op *= (e * 3f).coerceIn(0f, 1f) }
                "fade" -> op *= e.coerceIn(0f, 1f)
                "slide" -> { translationX = -(1f - e) * 0.5f * w; op *= e.coerceIn(0f, 1f) }
                "write" -> if (item.kind != "text" && item.kind != "note") op *= e.coerceIn(0f, 1f) // text reveals via clip instead
            }
            // All loop and entrance contributions are written together, so a spinning item still
            // gets the extra entrance tilt.
            rotationZ = rot; translationY = dy; scaleX = sc; scaleY = sc; alpha = op
            // Other items rotate and scale about the default centre.
            if (sway) transformOrigin = TransformOrigin(0.5f, 0f) // hang from the top
        }
        .then(
            // Typewriter reveal for text items: clip the content to the entrance progress.
            if (item.enter == "write" && (item.kind == "text" || item.kind == "note")) Modifier.drawWithContent {
                // The right clip edge follows progress; at e 0.5 only the left half of the text
                // box shows. Write uses a linear tween, so e stays within 0..1.
                clipRect(right = size.width * enter.value, bottom = size.height, top = 0f) { this@drawWithContent.drawContent() }
            } else Modifier,
        )

    Box(placement, contentAlignment = Alignment.TopStart) { BoardItemView(item, w, h) }
}

@Composable
private fun BoardBackground(bg: Board.Background) {
    // Falls back to a fixed tan when bg.color cannot be parsed.
    val base = parseColor(bg.color, Color(0xFFC99A6B))
    Box(Modifier.fillMaxSize().background(base))
    // Photo mode: full-bleed image on a colour base + scrim, instead of a texture style.
    bg.image?.let {
        ServiceImage(it, Modifier.fillMaxSize())
        // The scrim reuses the base colour, with alpha capped at 0.9 so the photo never fully
        // disappears.
        if (bg.scrim > 0f) Box(Modifier.fillMaxSize().background(base.copy(alpha = bg.scrim.coerceIn(0f, 0.9f))))
        // Photo mode returns here, so the texture Canvas below is skipped.
        return
    }
    Canvas(Modifier.fillMaxSize()) {
        // Seeding from the style keeps the noise identical between redraws. u scales marks to a
        // 400 px reference, so a 1080 px short side gives u 2.7.
        val rng = Random(bg.style.hashCode())
        val u = size.minDimension / 400f
        // Unknown styles leave the plain base colour. Paper rules a line every 1/15 of the height,
        // starting at 2/15, plus a margin line at 7% of the width.
        when (bg.style) {
            "cork" -> { repeat(2600) { drawCircle(Color(if (rng.nextBoolean()) 0x33000000 else 0x22FFFFFF), (rng.nextFloat() * 1.8f + 0.6f) * u, Offset(rng.nextFloat() * size.width, rng.nextFloat() * size.height)) }; vignette(0.28f); frame(Color(0xFF9A6A3E), 0.022f) }
            "whiteboard" -> { repeat(10) { drawOval(Color(0x07000000), Offset(rng.nextFloat() * size.width, rng.nextFloat() * size.height), Size(size.width * (0.10f + rng.nextFloat() * 0.25f), size.height * (0.03f + rng.nextFloat() * 0.08f))) }; frame(Color(0xFFB8BEC8), 0.016f) }
            "chalkboard" -> { repeat(16) { drawOval(Color(0x0CFFFFFF), Offset(rng.nextFloat() * size.width, rng.nextFloat() * size.height), Size(size.width * (0.12f + rng.nextFloat() * 0.3f), size.height * (0.04f + rng.nextFloat() * 0.1f))) }; vignette(0.35f); frame(Color(0xFF8A5A3C), 0.028f) }
            "paper" -> { var y = size.height / 15f * 2; val step = size.height / 15f; while (y < size.height) { drawLine(Color(0x2E3B6FD6), Offset(0f, y), Offset(size.width, y), u * 1.2f); y += step }; drawLine(Color(0x55E8453C), Offset(size.width * 0.07f, 0f), Offset(size.width * 0.07f, size.height), u * 1.4f) }
            "night" -> { drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color(0x66000000)))); repeat(140) { drawCircle(Color.White.copy(alpha = 0.25f + rng.nextFloat() * 0.6f), (0.5f + rng.nextFloat() * 1.4f) * u, Offset(rng.nextFloat() * size.width, rng.nextFloat() * size.height * 0.9f)) } }
            "fridge" -> { drawRect(Brush.horizontalGradient(listOf(Color(0x10000000), Color.Transparent, Color(0x14000000)))); repeat(140) { val x = rng.nextFloat() * size.width; drawLine(Color(0x08000000), Offset(x, 0f), Offset(x, size.height), u * 0.6f) }; drawRoundRect(Brush.horizontalGradient(listOf(Color(0xFFD9DDE3), Color(0xFFFFFFFF), Color(0xFFB9BEC6))), Offset(size.width * 0.965f, size.height * 0.18f), Size(size.width * 0.012f, size.height * 0.64f), CornerRadius(size.width * 0.012f / 2f)) }
            "kraft" -> { repeat(1800) { val x = rng.nextFloat() * size.width; val y = rng.nextFloat() * size.height; val l = (2f + rng.nextFloat() * 7f) * u; val a = rng.nextFloat() * 6.28f; drawLine(if (rng.nextBoolean()) Color(0x14000000) else Color(0x16FFFFFF), Offset(x, y), Offset(x + cos(a) * l, y + sin(a) * l), u * 0.7f) }; vignette(0.2f) }
            else -> {}
        }
    }
}

private fun DrawScope.vignette(strength: Float) {
    // The radial gradient fades from clear at the centre to black at the given alpha, over 0.7 of
    // the longer side.
    drawRect(Brush.radialGradient(listOf(Color.Transparent, Color.Black.copy(alpha = strength)), center, size.maxDimension * 0.7f))
}

private fun DrawScope.frame(color: Color, frac: Float) {
    // Band thickness is a fraction of the shorter side; 0.022 of 1080 gives about 23.8 px.
    val t = size.minDimension * frac
    // The stroke is centred on the canvas edge, so only half of its 2t width, exactly t, is
    // visible.
    drawRect(color, style = Stroke(t * 2f))
    // This thin dark line is inset by t, so it traces the inner edge of the band.
    drawRect(Color.Black.copy(alpha = 0.18f), Offset(t, t), Size(size.width - 2f * t, size.height - 2f * t), style = Stroke(t * 0.25f))
}

// ── board-wide ambient particle effects (hearts/leaves/etc.) ──

@Composable
private fun BoardEffect(effect: Board.Effect, time: State<Float>) {
    // amount 0.5 gives 45 pieces; very small or large amounts are clamped to the 8..120 range.
    val count = (effect.amount * 90).roundToInt().coerceIn(8, 120)
    val kind = effect.kind
    // deterministic per effect kind+count — stable across recompositions, no per-frame allocation
    val pieces = remember(kind, count) {
        val r = Random(kind.hashCode())
        // Speed lies in 0.5..1.5 and phase in about 0..2π; the colour index picks from CONFETTI.
        List(count) { floatArrayOf(r.nextFloat(), r.nextFloat(), r.nextFloat() + 0.5f, r.nextFloat(), r.nextFloat() * 6.28f, r.nextInt(CONFETTI.size).toFloat()) } // x,y0,speed,size,phase,colorIdx
    }
    Canvas(Modifier.fillMaxSize()) {
        val t = time.value
        val u = size.minDimension / 400f
        for (i in pieces.indices) {
            val p = pieces[i]
            val x = p[0]; val y0 = p[1]; val sp = p[2]; val s = p[3]; val ph = p[4]; val col = CONFETTI[p[5].toInt()]
            // Wrapping at 1.15 and shifting by 0.075 lets pieces enter and leave off-screen; at
            // speed 1 one pass takes about 25.6 s.
            val y = (y0 + t * sp * 0.045f).rem(1.15f) - 0.075f // fall + loop, with a little lead-in
            // Rising kinds mirror the falling path at a slower rate, starting below the bottom
            // edge.
            val yUp = (1.075f - (y0 + t * sp * 0.035f).rem(1.15f)) // rise + loop
            // Horizontal drift of up to 2.5% of the width, paced by each piece's speed and phase.
            val sway = sin(t * 0.9f * sp + ph) * 0.025f
            // An unknown kind draws nothing. ph * 57 turns the radian phase into roughly degrees
            // for the initial tilt.
            when (kind) {
                "leaves" -> withTransform({ rotate(ph * 57f + t * 80f * sp, Offset((x + sway * 2f) * size.width, y * size.height)) }) {
                    // Leaves take their own four-colour palette, indexed by colorIdx modulo 4.
                    drawOval(listOf(Color(0xFFE07B39), Color(0xFFC2452D), Color(0xFFE8B04A), Color(0xFF8A5A3C))[p[5].toInt() % 4],
                        Offset((x + 2f * sway) * size.width - 7f * u, y * size.height - 3.5f * u), Size(14f * u, 7f * u))
                }
                "snow" -> drawCircle(Color.White.copy(alpha = 0.85f), (1.5f + s * 3.5f) * u, Offset((x + sway) * size.width, y * size.height))
                "petals" -> withTransform({ rotate(ph * 57f + t * 60f * sp, Offset((x + sway * 2f) * size.width, y * size.height)) }) {
                    drawOval(Color(0xFFFFB7CE).copy(alpha = 0.9f),
                        Offset((x + 2f * sway) * size.width - 5f * u, y * size.height - 3f * u), Size(10f * u, 6f * u))
                }
                "hearts" -> heart(Offset((x + sway) * size.width, yUp * size.height), (6f + s * 10f) * u, Color(0xFFFF5C8A).copy(alpha = 0.75f))
                "stars" -> {
                    // Stars stay at their start point and twinkle between alpha 0.25 and 1.
                    val tw = 0.25f + 0.75f * (0.5f + 0.5f * sin(t * 1.6f * sp + ph))
                    sparkle(Offset(x * size.width, y0 * size.height), (3f + s * 6f) * u, Color(0xFFFFF3C4).copy(alpha = tw))
                }
                "sparkles" -> sparkle(Offset(x * size.width, y0 * size.height), (4f + s * 9f) * u,
                    Color.White.copy(alpha = sin(t * 1.3f * sp + ph).coerceAtLeast(0f)))
                "confetti" -> withTransform({ rotate(ph * 57f + t * 160f * sp, Offset((x + sway) * size.width, y * size.height)) }) {
                    drawRect(col, Offset((x + sway) * size.width - 3f * u, y * size.height - 5f * u), Size(6f * u, 10f * u))
                }
                "bubbles" -> drawCircle(Color.White.copy(alpha = 0.55f), (4f + s * 10f) * u, Offset((x + sway) * size.width, yUp * size.height), style = Stroke(u * 1.4f))
            }
        }
    }
}

/**
 * Two mirrored cubics run from the bottom tip at c.y + 0.35s up to the top notch at c.y − 0.45s,
 * bulging up to 1.1s to each side.
 */
fun DrawScope.heart(c: Offset, s: Float, color: Color) {
    val p = Path().apply {
        moveTo(c.x, c.y + s * 0.35f)
        cubicTo(c.x - s * 1.1f, c.y - s * 0.35f, c.x - s * 0.45f, c.y - s * 1.0f, c.x, c.y - s * 0.45f)
        cubicTo(c.x + s * 0.45f, c.y - s * 1.0f, c.x + s * 1.1f, c.y - s * 0.35f, c.x, c.y + s * 0.35f)
        close()
    }
    drawPath(p, color)
}

/**
 * Four quadratics, each pulled toward the centre, join tips placed s away in each direction,
 * giving a concave four-pointed star.
 */
private fun DrawScope.sparkle(c: Offset, s: Float, color: Color) {
    val p = Path().apply {
        moveTo(c.x, c.y - s); quadraticBezierTo(c.x, c.y, c.x + s, c.y); quadraticBezierTo(c.x, c.y, c.x, c.y + s)
        quadraticBezierTo(c.x, c.y, c.x - s, c.y); quadraticBezierTo(c.x, c.y, c.x, c.y - s); close()
    }
    drawPath(p, color)
}

/**
 * A piece's colorIdx is drawn from 0 until this list's size, so confetti always gets a valid
 * entry.
 */
private val CONFETTI = listOf(
    Color(0xFFE8453C), Color(0xFF2E6BFF), Color(0xFFF2C14E), Color(0xFF2BB3A6), Color(0xFF8B5CF6), Color(0xFFFF7A2F), Color(0xFFFF6FB5),
)
