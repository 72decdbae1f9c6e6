/*
 * Shows a full-screen photo slideshow. PhotoSlideshow measures the space it has in pixels and
 * passes that size and three per-source state holders to loadFrames. Whatever loadFrames writes
 * into those holders decides what is drawn. A present frame crossfades in and is drawn by
 * KenBurnsImage, with an optional clock and a WallLabel caption. Without a frame, it shows either
 * the empty content or a loading status.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import co.v23.ambientframe.clock.parseColor
import co.v23.ambientframe.sources.ImageItem
import co.v23.ambientframe.sources.ImageSource
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.ui.BottomScrim
import co.v23.ambientframe.ui.ClockOverlay
import co.v23.ambientframe.ui.FooterStatus
import co.v23.ambientframe.ui.sdp

import kotlin.random.Random
import kotlinx.coroutines.delay

@Composable
fun PhotoSlideshow(
    source: ImageSource,
    intervalSec: Int,
    kenBurns: Boolean,
    fill: Boolean,
    showClock: Boolean,
    showCaption: Boolean,
    emptyTitle: String,
    emptyHint: String,
    captionSeconds: Int? = null,
    minFraction: Float = 0f,
    // How dark the scrim behind the clock grows at the bottom edge.
    chromeDim: Float = 0.35f,
    emptyContent: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Converts the constraints to whole pixels so the loader gets the real target size. A
        // resize changes tw or th and so restarts the effect below.
        val tw = LocalDensity.current.run { maxWidth.roundToPx() }
        val th = LocalDensity.current.run { maxHeight.roundToPx() }

        // State is reset whenever the source changes.
        val frame = remember(source) { mutableStateOf<Frame?>(null) }
        val noItems = remember(source) { mutableStateOf(false) }
        val loading = remember(source) { mutableStateOf(true) }

        // Any change to source, size or interval cancels the running loadFrames coroutine and
        // starts a new one. minFraction is not a key, so changing only minFraction does not
        // restart loading.
        LaunchedEffect(source, tw, th, intervalSec) {
            loadFrames(source, tw, th, context, minFraction, intervalSec,
                frame, noItems, loading)
        }

        val current = frame.value
        if (current != null) {
            // The frame passed to KenBurnsImage runs for intervalSec × 1100 ms, 10% longer than
            // the interval. For example, a 10 s interval gives 11000 ms of motion.
            Crossfade(targetState = current, animationSpec = tween(1800),
                label = "photo") { f ->
                KenBurnsImage(f, kenBurns, intervalSec * 1100, fill)
            }
            if (showClock) { BottomScrim(chromeDim); ClockOverlay() }
            if (showCaption && (current.item.caption != null || current.item.credit != null)) {
                // Keyed on the frame id, so every new photo shows its label again. With a null
                // captionSeconds the label stays up until the frame changes. With captionSeconds =
                // 5 it hides after 5000 ms and then fades out over 1200 ms.
                val visible = remember(current.id) { mutableStateOf(true) }
                LaunchedEffect(current.id, captionSeconds) {
                    if (captionSeconds != null) {
                        delay(captionSeconds * 1000L)
                        visible.value = false
                    }
                }
                AnimatedVisibility(visible.value,
                    modifier = Modifier.align(Alignment.BottomStart)
                        .padding(horizontal = 16.sdp(), vertical = 14.sdp()),
                    enter = fadeIn(tween(600)), exit = fadeOut(tween(1200))) {
                    WallLabel(current.item)
                }
            }
        } else if (noItems.value) {
            // No items: the caller's own empty content if given, else the message and hint.
            if (emptyContent != null) emptyContent()
            else FooterStatus(emptyTitle, emptyHint)
        } else if (loading.value) {
            // Branch order matters. A frame always wins over noItems, and noItems wins over
            // loading.
            FooterStatus("Loading image…")
        }
    }
}

@Composable
private fun WallLabel(item: ImageItem) {
    // Uses the day palette only, whatever the time of day.
    val c = LocalAmbient.current.theme.day
    val fg = parseColor(c.fg)
    val grey = parseColor(c.grey)
    Column(Modifier.widthIn(max = 230.sdp()).background(parseColor(c.bg).copy(alpha = 0.9f))
        .padding(horizontal = 10.sdp(), vertical = 7.sdp())) {
        item.caption?.let {
            Text(it, style = bodyStyle(11, FontWeight.SemiBold, fg),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Nulls are dropped before joining. Credit "A" with a null source gives "A". If both are
        // null the result is empty and the second line is skipped.
        val meta = listOfNotNull(item.credit, item.source).joinToString("  ·  ")
        if (meta.isNotEmpty()) {
            Text(meta, style = bodyStyle(8, color = grey), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Shows the frame's bitmap, slowly zooming and drifting over [durationMs] when enabled. */
@Composable
private fun KenBurnsImage(frame: Frame, enabled: Boolean, durationMs: Int, fill: Boolean) {
    // Direction and zoom sense derived from the frame id
    // so each photo drifts somewhere new, stably per image.
    val (dx, dy) = remember(frame.id) {
        // Seeding by id makes dx and dy repeatable for the same photo. Each value falls in [-0.5,
        // 0.5).
        val r = Random(frame.id)
        (r.nextFloat() - 0.5f) to (r.nextFloat() - 0.5f)
    }
    // Even ids zoom in and odd ids zoom out, so consecutive ids alternate.
    val zoomIn = remember(frame.id) { frame.id % 2 == 0L }
    val t = remember(frame.id) { Animatable(0f) }
    // When disabled, t stays at 0 and the layer below applies no transform. Re-enabling for the
    // same id continues from t's current value.
    LaunchedEffect(frame.id, enabled) {
        if (enabled) t.animateTo(1f, tween(durationMs, easing = LinearEasing))
    }
    Box(Modifier.fillMaxSize()) {
        Image(frame.bitmap, contentDescription = frame.item.caption,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                if (enabled) {
                    // p runs from 0 to 1 when zooming in, or from 1 to 0 when zooming out. Scale
                    // spans 1.04 to 1.14. With dx = 0.5 on a 1000 px wide image, the final shift
                    // is 0.5 × 1000 × 0.06 = 30 px.
                    val p = if (zoomIn) t.value else 1f - t.value
                    val s = 1.04f + p * 0.10f
                    scaleX = s; scaleY = s
                    translationX = dx * size.width * 0.06f * p
                    translationY = dy * size.height * 0.06f * p
                }
            },
            contentScale = if (fill) ContentScale.Crop else ContentScale.Fit)
    }
}
