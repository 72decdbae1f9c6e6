package co.v23.ambientframe

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.ScheduleRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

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
}
