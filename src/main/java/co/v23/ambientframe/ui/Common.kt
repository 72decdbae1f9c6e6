/*
 * Shared Compose helpers for a full-screen ambient display: scale-aware size units, a clock value
 * that ticks on period boundaries, and overlay pieces for a clock, a bottom gradient, a pulsing
 * status footer and a centered message. Sizes read LocalUiScale, so providing that local rescales
 * every overlay at once. Colors come from LocalAmbient, and text styles come from displayStyle and
 * bodyStyle. The overlays are BoxScope extensions, so they must be called inside a Box to align.
 */
package co.v23.ambientframe.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay

/**
 * Defaults to 1f when nothing provides it. Because this is a static local, changing the provided
 * value recomposes everything under the provider.
 */
val LocalUiScale = staticCompositionLocalOf { 1f }

/**
 * Sizes multiply by the scale. At 1.5, ssp(18) is 27.sp and sdp(18) (or 18.sdp) is 27.dp.
 */
@Composable fun ssp(value: Number) = value.toFloat().times(LocalUiScale.current).sp
@Composable fun sdp(value: Number) = value.toFloat().times(LocalUiScale.current).dp
val Number.sdp: Dp @Composable get() = sdp(this)
/**
 * The extension function and the top-level sdp(Number) would compile to the same JVM signature, so
 * it gets a distinct JVM name.
 */
@JvmName("sdpCall") @Composable fun Number.sdp() = sdp(this)

@Composable
fun rememberNow(periodMs: Long = 1000): LocalDateTime {
    // remember keeps one state object across recompositions. It is seeded at first composition, so
    // the first frame already shows the current time.
    val now = remember { mutableStateOf(LocalDateTime.now()) }
    // Keyed on periodMs, so a new period cancels the loop and starts a fresh one. The loop also
    // stops when the caller leaves composition.
    LaunchedEffect(periodMs) {
        while (true) {
            // With periodMs 1000 and a clock reading that ends in 250 ms, the delay is 750 ms,
            // which lands the next update on the next whole second.
            now.value = LocalDateTime.now()
            // Wait until the next period boundary
            delay(periodMs - (System.currentTimeMillis() % periodMs))
        }
    }
    // Reading value here subscribes the caller, so every tick recomposes it.
    return now.value
}

val ShadowText = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.7f), blurRadius = 12f))

@Composable
fun BoxScope.ClockOverlay(use24h: Boolean = false, alignment: Alignment = Alignment.BottomEnd) {
    val now = rememberNow(1000)
    // The 12-hour pattern has no AM/PM marker, so 13:05 shows as 1:05.
    val f = if (use24h) timeFmt24 else timeFmt12
    Text(
        now.format(f),
        modifier = Modifier.align(alignment).padding(horizontal = sdp(18), vertical = sdp(14)),
        style = displayStyle(18, FontWeight.Light, Color.White).merge(ShadowText)
    )
}

@Composable
fun BoxScope.BottomScrim(dim: Float = 0.35f) {
    // The Box has no content, so its height is only the vertical padding: 64 sdp at scale 1. The
    // gradient runs from transparent at the top to black at alpha dim at the bottom.
    Box(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = dim))))
            .padding(vertical = sdp(32))
    )
}

@Composable
fun BoxScope.FooterStatus(text: String, sub: String? = null) {
    val a = LocalAmbient.current
    // Alpha eases from 0.25 to 1 over 900 ms, then reverses, so the dot breathes continuously.
    val pulse by rememberInfiniteTransition("pulse").animateFloat(0.25f, 1f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse), "dot")
    Row(
        Modifier.align(Alignment.BottomStart).padding(horizontal = sdp(18), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(sdp(6)).alpha(pulse).background(a.accent, CircleShape))
        Spacer(Modifier.width(sdp(8)))
        Text(text, style = bodyStyle(11, color = Color.White.copy(alpha = 0.75f)))
        if (sub != null) Text("  ·  $sub", style = bodyStyle(11, color = Color.White.copy(alpha = 0.5f)))
    }
}

@Composable
fun CenterMessage(text: String, sub: String? = null) {
    val a = LocalAmbient.current
    // Padding is applied after background, so the surface fills the screen while the text is inset
    // by 40 sdp.
    Box(Modifier.fillMaxSize().background(a.surface).padding(sdp(40)), contentAlignment = Alignment.CenterStart) {
        Column {
            Text(text, style = displayStyle(40))
            // The 12.dp top gap is fixed and is not multiplied by LocalUiScale.
            if (sub != null) Text(sub, style = bodyStyle(16, color = a.grey), modifier = Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * Each formatter is built once and shared; DateTimeFormatter is immutable, so reuse across
 * recompositions is fine.
 */
private val timeFmt12 = DateTimeFormatter.ofPattern("h:mm")
private val timeFmt24 = DateTimeFormatter.ofPattern("HH:mm")
