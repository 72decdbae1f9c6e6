/*
 * The kiosk's Compose UI: the ambient display for the stored config, with the remote's override,
 * the controls overlay and its timers, touch gestures and the window flags the config asks for.
 */
package co.v23.ambientframe.kiosk

import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.ui.ScreensaverHost

/**
 * Hosts [ScreensaverHost] for the config in [repo] and keeps [KioskActivity.latestConfig] current
 * for stepping. Nothing shows until the stored config has been read.
 */
@Composable
fun KioskContent(repo: ConfigRepository, activity: KioskActivity) {
    val stored: AppConfig? by repo.config.collectAsState(initial = null)
    val config = stored ?: return
    activity.latestConfig = config

    LaunchedEffect(config.kiosk.keepScreenOn) { applyKeepScreenOn(activity, config) }
    LaunchedEffect(activity.showControls) { hideControlsAfterDelay(activity) }
    // Every step writes a new stamp, so the 30 minutes count from the last remote input.
    LaunchedEffect(activity.overrideStamp) { resetOverrideAfterDelay(activity) }

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { toggleControlsOnTap(activity) }
            .pointerInput(Unit) { stepOnSwipe(activity) },
    ) {
        ScreensaverHost(
            config,
            interactive = true,
            overrideMode = activity.overrideMode,
            onSleepChanged = { sleeping, brightness ->
                // Outside sleep the window goes back to the system brightness.
                activity.window.attributes = activity.window.attributes.apply {
                    screenBrightness = if (sleeping) brightness else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                }
            },
        )
        AnimatedVisibility(
            visible = activity.showControls,
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            KioskControls(activity, config)(this)
        }
    }
}
