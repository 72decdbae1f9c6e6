package co.v23.ambientframe

import android.os.Looper
import android.service.dreams.DreamService
import android.view.Window
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.ScheduleRule
import com.android.internal.policy.PhoneWindow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The screensaver shows what the schedule picks, full screen, and dims for sleep. */
@RunWith(AndroidJUnit4::class)
class ScreensaverServiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<App>()

    /** A whole-day rule for [mode] over a playlist that would show something else. */
    private fun allDay(mode: DisplayMode) = AppConfig(
        playlist = listOf(DisplayMode.WEATHER),
        schedule = listOf(ScheduleRule(id = "all", name = "All day", mode = mode, startMinute = 0, endMinute = 0)),
    )

    @Test fun showsTheScheduledModeFullScreenAndDimsForSleep() {
        runBlocking { app.configRepository.replace(allDay(DisplayMode.WORLD_CLOCK)) }
        val window = showDream().window
        // The mode label flashes with the rule's name when the dream starts.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("WORLD CLOCK  —  ALL DAY").fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        runBlocking { app.configRepository.replace(allDay(DisplayMode.SLEEP)) }
        compose.waitUntil(10_000) {
            window.attributes.screenBrightness == AppConfig().sleep.brightness
        }
    }

    /**
     * Does the system's part of showing a dream, which Robolectric lacks: creates the service, hands
     * it a window and attaches that window's decor view (dream.window.decorView is the screen).
     */
    private fun showDream(): ScreensaverService {
        val dream = Robolectric.buildService(ScreensaverService::class.java).create().get()
        val window = PhoneWindow(dream)
        window.setWindowManager(null, null, null)
        DreamService::class.java.getDeclaredMethod("onWindowCreated", Window::class.java)
            .apply { isAccessible = true }.invoke(dream, window)
        DreamService::class.java.getDeclaredField("mDispatchAfterOnAttachedToWindow")
            .apply { isAccessible = true }.set(dream, Runnable {})
        window.windowManager.addView(window.decorView, window.attributes)
        shadowOf(Looper.getMainLooper()).idle()
        return dream
    }
}
