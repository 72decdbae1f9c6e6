/*
 * Drives the kiosk with key events, touch gestures and the Compose test clock, and reads its state
 * through the activity's overrideMode, showControls and latestConfig. Each test first stores a
 * config with a one-mode playlist and no schedule, so any other mode can only come from an
 * override. Timers are checked by advancing rule.mainClock by hand: the controls hide after six
 * seconds, and the override ends thirty minutes after the last step. Together, the tests show the
 * step order WEATHER, WORLD_CLOCK, TRIVIA, PUZZLE.
 */
package co.v23.ambientframe.kiosk

import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.MainActivity
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.KioskSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The kiosk as the remote, touch and settings drive it (KioskContent around ScreensaverHost). */
@RunWith(AndroidJUnit4::class)
class KioskActivityTest {
    @get:Rule val rule = createAndroidComposeRule<KioskActivity>()

    /**
     * A getter, so every use reads the rule's current activity.
     */
    private val activity get() = rule.activity

    /** Stores [config] and waits until the kiosk shows it. */
    private fun show(config: AppConfig) {
        runBlocking { (activity.application as App).configRepository.replace(config) }
        // Waiting until latestConfig equals the stored config makes sure the kiosk has collected
        // it before any input is sent. waitForIdle then lets the recomposition finish.
        rule.waitUntil(10_000) { activity.latestConfig == config }
        rule.waitForIdle()
    }

    /** One mode all day, whatever the clock says. */
    private fun only(mode: DisplayMode, kiosk: KioskSettings = KioskSettings()) =
        AppConfig(playlist = listOf(mode), schedule = emptyList(), kiosk = kiosk)

    private fun press(code: Int) {
        // Down and up are both sent, as a remote's press would be, and waitForIdle lets the state
        // changes settle before the next assert.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        rule.waitForIdle()
    }

    @Test fun remoteStepsTheModeOpensTheControlsAndTheyHideAfterSixSeconds() {
        show(only(DisplayMode.WORLD_CLOCK))
        // From WORLD_CLOCK, right steps forward to TRIVIA; two previous steps then go back through
        // WORLD_CLOCK to WEATHER.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(DisplayMode.TRIVIA, activity.overrideMode)
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals(DisplayMode.WEATHER, activity.overrideMode)

        press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.onNodeWithText("Manual · 30 min").assertExists()
        // While the controls are open, left/right move focus instead of stepping.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(DisplayMode.WEATHER, activity.overrideMode)

        // At 5 s the controls still show; 1.5 s more passes the six-second mark, so they must be
        // gone.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("Manual · 30 min").assertExists()
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
        rule.onNodeWithText("Manual · 30 min").assertDoesNotExist()
    }

    @Test fun overrideClearsThirtyMinutesAfterTheLastStep() {
        show(only(DisplayMode.WORLD_CLOCK))
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        // Forty minutes in total is past 30 from the first step but only 20 from the second, so
        // the override still holds. Eleven more minutes makes 31 after the second step, and the
        // override clears.
        rule.mainClock.advanceTimeBy(20 * 60_000L)
        // A new step starts the 30 minutes again.
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        rule.mainClock.advanceTimeBy(20 * 60_000L)
        assertEquals(DisplayMode.PUZZLE, activity.overrideMode)
        rule.mainClock.advanceTimeBy(11 * 60_000L)
        assertNull(activity.overrideMode)
        // With no override set, the controls' label reads Scheduled instead of the Manual
        // countdown.
        press(KeyEvent.KEYCODE_ENTER)
        rule.onNodeWithText("Scheduled").assertExists()
    }

    @Test fun controlsStepAndOpenTheLauncher() {
        // Not from the world clock: trivia's timers would run the test clock past the 6 s.
        show(only(DisplayMode.WEATHER))
        press(KeyEvent.KEYCODE_MENU)
        // Next steps WEATHER to WORLD_CLOCK and Auto clears the override. Launcher starts
        // MainActivity, which is read back from the shadow's next started activity.
        rule.onNodeWithText("Next").performClick()
        assertEquals(DisplayMode.WORLD_CLOCK, activity.overrideMode)
        rule.onNodeWithText("Auto").performClick()
        assertNull(activity.overrideMode)
        rule.onNodeWithText("Launcher").performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
    }

    @Test fun tapTogglesTheControlsAndASwipeSteps() {
        show(only(DisplayMode.WORLD_CLOCK))
        // A click on the root lands in its centre and opens the controls; a left swipe steps
        // forward and a right swipe steps back.
        rule.onRoot().performTouchInput { click() }
        assertEquals(true, activity.showControls)
        rule.onRoot().performTouchInput { swipeLeft() }
        assertEquals(DisplayMode.TRIVIA, activity.overrideMode)
        rule.onRoot().performTouchInput { swipeRight() }
        assertEquals(DisplayMode.WORLD_CLOCK, activity.overrideMode)
    }

    @Test fun keepScreenOnFollowsTheSetting() {
        // A lambda, so the flags are read again after each config is shown.
        val keepOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        show(only(DisplayMode.WORLD_CLOCK, KioskSettings(keepScreenOn = true)))
        assertEquals(true, keepOn())
        show(only(DisplayMode.WORLD_CLOCK, KioskSettings(keepScreenOn = false)))
        assertEquals(false, keepOn())
    }

    @Test fun sleepDimsTheWindowAndLeavingItRestoresTheSystemBrightness() {
        show(only(DisplayMode.SLEEP))
        // Sleep sets the window to the default sleep brightness. Stepping away with right must put
        // back BRIGHTNESS_OVERRIDE_NONE, so the system brightness applies again.
        assertEquals(AppConfig().sleep.brightness, activity.window.attributes.screenBrightness)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
            activity.window.attributes.screenBrightness,
        )
    }
}
