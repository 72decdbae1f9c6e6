/*
 * Full-screen activity that keeps the kiosk's manual display-mode override and the
 * controls-overlay flag as Compose state, which the helper functions and the hosted UI read and
 * write. Remote keys and step cycle through the DisplayMode entries. They start from the override
 * or, when there is none, from the mode the schedule resolves from latestConfig. onStart and
 * onStop persist an on-screen flag that wasShowing reads back. System bars are hidden at creation
 * and again whenever window focus returns.
 */
package co.v23.ambientframe.kiosk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.schedule.ScheduleEngine

/**
 * The single kiosk screen. It enters immersive fullscreen, handles remote keys
 * and hosts the Compose UI ([KioskContent]).
 */
class KioskActivity : ComponentActivity() {

    /**
     * Last config passed in from outside; while it is null, currentScheduled falls back to
     * WORLD_CLOCK.
     */
    var latestConfig: AppConfig? = null

    // Manual override from remote keys: when set, it wins over the schedule
    // and is cleared back to schedule-driven mode after a period of inactivity.
    var overrideMode: DisplayMode? by mutableStateOf(null)
    /**
     * Time in milliseconds of the last step call; only step writes it, because the setter is
     * private.
     */
    var overrideStamp: Long by mutableStateOf(0L)
        private set

    // Controls overlay (D-pad / OK) plus an auto-hide timer.
    var showControls: Boolean by mutableStateOf(false)

    /**
     * Records in SharedPreferences whether the kiosk is on-screen. Written on
     * onStart/onStop (actual visibility) rather than onCreate/onDestroy.
     */
    override fun onStart() {
        super.onStart()
        setShowing(this, true)
    }

    override fun onStop() {
        super.onStop()
        // Skips the write when the stop is part of a configuration change such as rotation, so the
        // flag stays true while the activity is recreated.
        if (!isChangingConfigurations) setShowing(this, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()
        val repo = (application as App).configRepository
        setContent { KioskContent(repo, this) }
    }

    fun step(delta: Int) {
        val modes = DisplayMode.entries
        val current = overrideMode ?: currentScheduled()
        // mod rather than % keeps the index non-negative, so stepping wraps both ways: with 4
        // modes, index 0 plus delta -1 gives (-1).mod(4) = 3, the last mode.
        val idx = (modes.indexOf(current) + delta).mod(modes.size)
        overrideMode = modes[idx]
        overrideStamp = System.currentTimeMillis()
    }

    private fun currentScheduled(): DisplayMode =
        latestConfig?.let { ScheduleEngine.resolve(it, java.time.LocalDateTime.now()).mode }
            ?: DisplayMode.WORLD_CLOCK

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean = when (keyCode) {
        // LEFT/RIGHT move focus through the controls while the panel is open,
        // so once shown they TV-navigate; when hidden they step the mode.
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> if (showControls) super.onKeyDown(keyCode, event) else { step(-1); true }
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> if (showControls) super.onKeyDown(keyCode, event) else { step(1); true }
        // Media next and previous always step, even while the controls are open.
        android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> { step(1); true }
        android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { step(-1); true }
        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER,
        android.view.KeyEvent.KEYCODE_MENU -> {
            // Open the panel and consume; once it is open, let the super
            // handle the key so it reaches the controls.
            if (!showControls) { showControls = true; true } else super.onKeyDown(keyCode, event)
        }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again when focus comes back, for example after a dialog or an edge swipe.
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // An edge swipe shows the bars only briefly, and they then hide again on their own.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    companion object {
        private fun prefs(c: android.content.Context) =
            c.getSharedPreferences("kiosk", android.content.Context.MODE_PRIVATE)

        private fun setShowing(c: android.content.Context, v: Boolean) {
            prefs(c).edit().putBoolean("showing", v).apply()
        }
        /**
         * Returns false when the key has never been written.
         */
        fun wasShowing(c: android.content.Context): Boolean =
            prefs(c).getBoolean("showing", false)
    }
}
