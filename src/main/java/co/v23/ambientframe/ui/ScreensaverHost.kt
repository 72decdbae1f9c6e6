/*
 * Draws the ambient display. It resolves a mode from the schedule, or takes the caller's forced
 * mode, and tells the caller when sleep starts or ends. The mode's content is drawn inside a
 * scaled container that drifts slowly, and modes cross-fade into each other. ScreensaverHost holds
 * the shared state: the schedule result, whether the label is shown, and the burn-in shift. It
 * passes the chosen mode to ModeContent, which maps each DisplayMode to its composable and builds
 * photo sources again only when their config section changes.
 */
package co.v23.ambientframe.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.LocalSource
import co.v23.ambientframe.schedule.ScheduleEngine
import co.v23.ambientframe.sources.AiArtSource
import co.v23.ambientframe.sources.LocalPhotoSource
import co.v23.ambientframe.sources.webSourceFor
import co.v23.ambientframe.theme.Label
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.rememberAmbient
import co.v23.ambientframe.ui.modes.BoardMode
import co.v23.ambientframe.ui.modes.LanguageMode
import co.v23.ambientframe.ui.modes.LibraryEmptyState
import co.v23.ambientframe.ui.modes.PhotoSlideshow
import co.v23.ambientframe.ui.modes.PuzzleMode
import co.v23.ambientframe.ui.modes.SleepMode
import co.v23.ambientframe.ui.modes.TriviaMode
import co.v23.ambientframe.ui.modes.WeatherMode
import co.v23.ambientframe.ui.modes.WorldClockMode

import kotlin.random.Random

import kotlinx.coroutines.delay

// Empty-state slot for the photo library source.
private val LibraryEmpty: @Composable () -> Unit = { LibraryEmptyState() }

/**
 * The ambient display: evaluates the schedule, hosts the active mode under a
 * burn-in-safe shifted container, and fades between modes.
 *
 * [overrideMode] forces a mode regardless of schedule.
 */
@Composable
fun ScreensaverHost(
    config: AppConfig,
    interactive: Boolean,
    overrideMode: DisplayMode? = null,
    onSleepChanged: (sleeping: Boolean, brightness: Float) -> Unit = { _, _ -> },
) {
    val now = rememberNow(30_000)
    // Keyed on hour and minute, not the whole time value, so two ticks in the same minute reuse
    // the earlier result; resolve runs again only on a new minute or a new config.
    val scheduled = remember(now.hour, now.minute, config) {
        ScheduleEngine.resolve(config, now)
    }
    // A non-null override wins outright; the label's rule name is dropped for it further down.
    val mode = overrideMode ?: scheduled.mode

    // Holding the callback in updated state lets the effect below call the newest lambda without
    // restarting when the caller passes a fresh one each recomposition.
    val currentOnSleepChanged = rememberUpdatedState(onSleepChanged)
    LaunchedEffect(mode, config.sleep.brightness) {
        // Also runs on first composition, so the caller learns the starting sleep state and
        // brightness.
        currentOnSleepChanged.value(mode == DisplayMode.SLEEP, config.sleep.brightness)
    }

    // Mode label flashes briefly on mode change, then fades.
    var showLabel by remember { mutableStateOf(false) }
    // Keyed on mode, so a new switch cancels the old 3-second timer and starts another. Switching
    // into SLEEP mid-timer leaves showLabel true, which is why the visibility check below also
    // tests the mode.
    LaunchedEffect(mode) {
        if (mode != DisplayMode.SLEEP) {
            showLabel = true
            delay(3000)
            showLabel = false
        }
    }

    val ambient = rememberAmbient(config, mode == DisplayMode.SLEEP)

    BoxWithConstraints(Modifier.fillMaxSize().background(ambient.bg)) {
        // UI scale: fit the smaller dimension, base at 420dp, clamped so tiny shells
        // don't collapse and big displays don't explode; the large-text appearance
        // option then multiplies on top.
        val base = (minOf(maxWidth.value, maxHeight.value) / 420f).coerceIn(0.85f, 2.2f)
        // Example: an 800x480dp panel gives 480/420 ≈ 1.143, inside the clamp; with large text it
        // becomes ≈ 1.371.
        val scale = if (config.appearance.largeText) base * 1.2f else base

        // Burn-in protection: slowly drift the UI inside the panel's margins.
        var shift by remember { mutableStateOf(0 to 0) }
        // The flag, interval and range restart the loop. Turning protection off recentres the UI
        // at once.
        LaunchedEffect(config.burnInProtection, config.burnInProtectionMin, config.burnInProtectionPx) {
            if (!config.burnInProtection) {
                shift = 0 to 0
                return@LaunchedEffect
            }
            while (true) {
                // coerceAtLeast(1) keeps a zero or negative setting from looping without pause; 5
                // minutes waits 300,000 ms. The wait comes before the first move, so the UI starts
                // where it already sits.
                delay(config.burnInProtectionMin.coerceAtLeast(1) * 60_000L)
                val px = config.burnInProtectionPx
                // nextInt's upper bound is exclusive, so px + 1 makes the range -px..px inclusive.
                // For px = 4, each axis picks from nine values; for px = 0, the shift stays 0 to
                // 0.
                shift = (Random.nextInt(-px, px + 1)) to (Random.nextInt(-px, px + 1))
            }
        }
        // The integer shift is used as dp, and the 4-second tween glides to each new offset
        // instead of jumping.
        val dx by animateDpAsState(shift.first.dp, tween(4000), label = "dx")
        val dy by animateDpAsState(shift.second.dp, tween(4000), label = "dy")

        // Theme backdrop: a fixed full-bleed image behind everything (day/night variant).
        ambient.theme.backdrop?.let { b ->
            val src = if (ambient.night) (b.night ?: b.day) else b.day
            // The backdrop is drawn outside the offset Box, so it stays fixed while the content
            // drifts over it.
            ServiceImage(src, Modifier.fillMaxSize(), opacity = b.opacity.coerceIn(0f, 1f))
            if (b.scrim > 0f) {
                // The scrim is capped at 0.9 alpha so the backdrop never fully disappears. A scrim
                // of 0 or below draws no layer.
                Box(Modifier.fillMaxSize().background(ambient.bg.copy(alpha = b.scrim.coerceIn(0f, 0.9f))))
            }
        }

        // Both the mode content and the label read this scale and ambient; the backdrop above sits
        // outside these providers.
        CompositionLocalProvider(LocalUiScale provides scale, LocalAmbient provides ambient) {
        Box(
            Modifier.fillMaxSize()
                .offset(dx, dy),
        ) {
            // During the 700 ms fade the outgoing and incoming modes are both composed; each
            // lambda call gets its own m, not the current mode.
            AnimatedContent(
                targetState = mode,
                transitionSpec = { fadeIn(tween(700)) togetherWith fadeOut(tween(700)) },
                label = "modeSwitch",
            ) { m ->
                ModeContent(m, config, interactive)
            }

            // Unobtrusive mode/rule label (top-right). Hidden in Sleep.
            androidx.compose.animation.AnimatedVisibility(
                visible = showLabel && mode != DisplayMode.SLEEP,
                enter = fadeIn(), exit = fadeOut(),
                modifier = Modifier.align(Alignment.TopEnd).padding(sdp(14)),
            ) {
                // With an override, the rule name is null and listOfNotNull drops it, so the label
                // shows only the mode with no separator.
                val ruleName = scheduled.rule?.name?.takeIf { overrideMode == null }
                Label(
                    listOfNotNull(mode.label, ruleName).joinToString("  \u2014  "),
                    Modifier.background(ambient.bg).padding(horizontal = sdp(14), vertical = sdp(8)),
                    color = ambient.fg,
                )
            }
        }
        }
    }
}

@Composable
private fun ModeContent(mode: DisplayMode, config: AppConfig, interactive: Boolean) {
    val context = LocalContext.current
    when (mode) {
        DisplayMode.PHOTOS_LOCAL -> {
            // Keyed on config.photo, so the source is built again only when the photo settings
            // change, and it gets the application context rather than the screen's.
            val source = remember(config.photo) {
                LocalPhotoSource(context.applicationContext, config.photo)
            }
            // The caption and the custom empty slot apply only to the LIBRARY source; other local
            // sources get neither.
            PhotoSlideshow(
                source = source,
                intervalSec = config.photo.intervalSec,
                kenBurns = config.photo.kenBurns,
                fill = config.photo.fillScreen,
                showClock = config.photo.showClock,
                showCaption = config.photo.source == LocalSource.LIBRARY,
                emptyTitle = "No photos yet",
                emptyHint = "Open Ambient → My photos to allow access or pick folders",
                captionSeconds = 10,
                emptyContent = if (config.photo.source == LocalSource.LIBRARY) LibraryEmpty else null,
            )
        }
        DisplayMode.PHOTOS_WEB -> {
            val source = remember(config.web) { webSourceFor(config.web) }
            // Web images always use Ken Burns and fill. The caption time is 10 seconds with
            // auto-hide on and null otherwise.
            PhotoSlideshow(
                source = source,
                intervalSec = config.web.intervalSec,
                kenBurns = true,
                fill = true,
                showClock = config.web.showClock,
                showCaption = config.web.showCaption,
                captionSeconds = if (config.web.captionAutoHide) 10 else null,
                chromeDim = 0.4f,
                emptyTitle = "Can't reach the image feed",
                emptyHint = "Check the connection or the feed URL in Settings",
            )
        }
        DisplayMode.AI_ART -> {
            val source = remember(config.ai) { AiArtSource(config.ai) }
            PhotoSlideshow(
                source = source,
                intervalSec = config.ai.intervalSec,
                kenBurns = true,
                fill = true,
                showClock = config.ai.showClock,
                showCaption = config.ai.showPrompt,
                captionSeconds = if (config.ai.captionAutoHide) 10 else null,
                emptyTitle = "No prompts",
                emptyHint = "Add prompts in Settings → AI art",
            )
        }
        DisplayMode.WEATHER -> WeatherMode(config.weather)
        DisplayMode.WORLD_CLOCK -> WorldClockMode(config.clocks)
        DisplayMode.TRIVIA -> TriviaMode(config.trivia)
        DisplayMode.PUZZLE -> PuzzleMode(config.puzzle)
        DisplayMode.LANGUAGE -> LanguageMode(config.language)
        DisplayMode.BOARD -> {
            // The showNow override counts only if it targets BOARD and its deadline is still
            // ahead. The check runs during composition, so an expiry takes effect only at the next
            // recomposition. A deadline in the past gives BoardMode(null).
            val override = config.showNow?.takeIf {
                it.mode == DisplayMode.BOARD && it.untilEpochMs > System.currentTimeMillis()
            }
            BoardMode(override?.boardId)
        }
        // The sleep screen takes its clock format from the world-clock settings, not from the
        // sleep settings.
        DisplayMode.SLEEP -> SleepMode(config.sleep, config.clocks.use24h)
    }
}
