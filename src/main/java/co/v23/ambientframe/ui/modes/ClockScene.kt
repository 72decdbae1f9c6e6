/*
 * Runs an animated clock-face scene from a FaceSpec.Scene. rememberScenePhase gives a 0..1 phase
 * that loops over the scene period. Callers pass that State to ClockSceneLayer and its phase value
 * to clockOffset. ClockSceneLayer reads the phase inside graphicsLayer blocks, so each frame
 * updates the layer's transform. It draws the day or night art with its motion, then a scrim, then
 * one SpritePass per visible sprite, and each sprite runs its own coroutine loop of crossings and
 * randomized pauses.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import co.v23.ambientframe.clock.FaceSpec
import co.v23.ambientframe.ui.ServiceImage
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * Full-bleed scene for the clock face: the chosen art rendered to fill the screen, with a gentle
 * animation, a day/night image swap, a scrim, and optional sprites drifting across. All durations
 * are in seconds (FaceSpec semantics). Sprites schedule with random-ish per-cycle jitter.
 * Stills just sit there, lovely and quiet.
 */
@Composable
fun rememberScenePhase(scene: FaceSpec.Scene?): State<Float> {
    // A still image with a fixed clock needs no motion, so the phase stays at 0 and no infinite
    // transition is started.
    if (scene == null || (scene.art == "still" && scene.clock == "fixed")) {
        return remember { mutableFloatStateOf(0f) }
    }
    // The period is clamped to 20..600 s, so a period of 90 gives a 90000 ms linear sweep that
    // restarts at 0.
    val periodMs = (scene.period.coerceIn(20f, 600f) * 1000).toInt()
    val inf = rememberInfiniteTransition(label = "scene")
    return inf.animateFloat(0f, 1f,
        infiniteRepeatable(tween(periodMs, easing = LinearEasing), RepeatMode.Restart), label = "phase")
}

/** View-space (x, y) offset for the movable clock element at the current scene phase. */
fun clockOffset(scene: FaceSpec.Scene?, phase: Float): Pair<Float, Float> {
    // One phase cycle is one full turn; "drift" moves x once and y twice per cycle, with a phase
    // shift of 1, while "glide" swings only horizontally.
    val th = phase * 2 * Math.PI
    return when (scene?.clock) {
        "drift" -> (sin(th) * 0.06).toFloat() to (sin(th * 2 + 1) * 0.05).toFloat()
        "glide" -> (sin(th) * 0.14).toFloat() to 0f
        else    -> 0f to 0f
    }
}

@Composable
fun ClockSceneLayer(scene: FaceSpec.Scene, base: Color, night: Boolean, phase: State<Float>) {
    BoxWithConstraints(Modifier.fillMaxSize().background(base)) {
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        // At night, nightImage is used when present; otherwise the day image is the fallback.
        val art = (if (night) scene.nightImage else null) ?: scene.image

        ServiceImage(art, Modifier.fillMaxSize().graphicsLayer {
            val th = phase.value * 2 * Math.PI
            when (scene.art) {
                "kenburns" -> {
                    // The scale swings between 1.04 and 1.16, with shifts of up to ±3% of the
                    // width and ±2% of the height; y runs 1.3 rad out of step with x.
                    val s = sin(th).toFloat() * 0.06f + 1.1f
                    scaleX = s; scaleY = s
                    translationX = (sin(th) * 0.03 * wPx).toFloat()
                    translationY = (sin(th + 1.3) * 0.02 * hPx).toFloat()
                }
                "pan" -> {
                    // A fixed 1.35 zoom with a horizontal sweep of ±16% of the width.
                    scaleX = 1.35f; scaleY = 1.35f
                    translationX = (sin(th) * 0.16 * wPx).toFloat()
                }
                "sway" -> {
                    scaleX = 1.06f; scaleY = 1.06f
                    // rotationZ is in degrees, so the art rocks by ±0.8°.
                    rotationZ = (sin(th) * 0.8).toFloat()
                }
                else -> {}
            }
        })

        if (scene.scrim > 0f)
            // The scrim is the base color with its alpha capped at 0.9.
            Box(Modifier.fillMaxSize().background(base.copy(alpha = scene.scrim.coerceIn(0f, 0.9f))))

        scene.sprites.forEachIndexed { i, sp ->
            val show = when (sp.`when`) { "day" -> !night; "night" -> night; else -> true }
            if (show) SpritePass(sp, i, wPx, hPx)
        }
    }
}

@Composable
private fun SpritePass(sp: FaceSpec.Sprite, index: Int, wPx: Float, hPx: Float) {
    val anim = remember(sp) { Animatable(-1f) } // -1 = parked; 0..1 = mid-crossing
    // Keyed on sp, so a new sprite restarts the loop and its first delay; index 0 first enters
    // after 7–12 s, and index 1 after 14–19 s.
    LaunchedEffect(sp) {
        // stagger the first appearance so sprites don't all enter together
        delay((index + 1) * 7000L + Random.nextLong(0, 5000))
        // Each cycle snaps to 0, runs linearly to 1 over duration (clamped to 4..180 s), then
        // parks at -1 to hide the sprite.
        while (true) {
            anim.snapTo(0f)
            anim.animateTo(1f, tween((sp.duration.coerceIn(4f, 180f) * 1000).toInt(), easing = LinearEasing))
            anim.snapTo(-1f)
            // The wait is every (clamped to 10..7200 s) times a random 0.8–1.2, so every = 60
            // gives 48–72 s.
            val gap = sp.every.coerceIn(10f, 7200f) * 1000 * (0.8 + Random.nextDouble() * 0.4)
            delay(gap.toLong())
        }
    }
    // The height is a fraction of the screen height, clamped to 0.03..0.5; ContentScale.Fit sets
    // the width.
    val sizePx = hPx * sp.size.coerceIn(0.03f, 0.5f)
    ServiceImage(sp.image, Modifier.height(with(LocalDensity.current) { sizePx.toDp() }).graphicsLayer {
        val p = anim.value
        // A parked sprite is made invisible and keeps its previous transform.
        if (p < 0f) { alpha = 0f; return@graphicsLayer }
        alpha = 1f
        val reverse = sp.path == "across-reverse"
        val tt = if (reverse) 1f - p else p
        // With a width of 1000 px and a size of 100 px, the span is 1600, so translationX runs
        // from -300 to 1300.
        val span = wPx + sizePx * 6
        val cx = -sizePx * 3 + tt * span
        // This centers the sprite vertically on the fraction y of the height.
        val cy = sp.y.coerceIn(0f, 1f) * hPx - sizePx / 2
        // "float" makes two waves of ±4% of the height per crossing, and "bounce" makes six upward
        // hops of up to 8%; both follow p, so the vertical motion does not reverse with direction.
        val yOff = when (sp.path) {
            "float"  -> sin(p * 2 * Math.PI * 2) * hPx * 0.04
            "bounce" -> -abs(sin(p * Math.PI * 6)) * hPx * 0.08
            else     -> 0.0
        }
        translationX = cx
        translationY = cy + yOff.toFloat()
        if (reverse) scaleX = -1f   // mirror so it faces its direction of travel
    }, contentScale = ContentScale.Fit)
}
