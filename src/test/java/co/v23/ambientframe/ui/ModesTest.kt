/*
 * Runs KioskActivity under a Compose test rule and checks what each DisplayMode puts on screen.
 * show() stores a config that plays one mode with an empty schedule and waits until the activity
 * has it, and seen() then waits in real time for a text. For modes whose animations keep Compose
 * busy, a test stops the main clock and frames() steps it by hand, letting real time pass for
 * network and image loading. The last test draws the window to a bitmap and reads a corner pixel
 * to check the day and night backgrounds.
 */
package co.v23.ambientframe.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AiSettings
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.AppearanceSettings
import co.v23.ambientframe.data.DayNight
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.LanguageStyle
import co.v23.ambientframe.data.PuzzleKind
import co.v23.ambientframe.data.SleepStyle
import co.v23.ambientframe.data.WeatherLayout
import co.v23.ambientframe.kiosk.KioskActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Each display mode as the kiosk shows it (KioskActivity around ScreensaverHost), with the data
 * of the stand-ins (`stubs/start` first).
 */
@RunWith(AndroidJUnit4::class)
class ModesTest {
    /**
     * Starts KioskActivity for each test and gives access to its compose tree and main clock.
     */
    @get:Rule val rule = createAndroidComposeRule<KioskActivity>()

    /** Stores a config that shows only [mode], changed by [edit], and waits until the kiosk has it. */
    private fun show(mode: DisplayMode, edit: AppConfig.() -> AppConfig = { this }) {
        // With an empty schedule, the one-mode playlist decides what the kiosk shows.
        val config = AppConfig(playlist = listOf(mode), schedule = emptyList()).edit()
        runBlocking { (rule.activity.application as App).configRepository.replace(config) }
        // Waits up to 10 s for the kiosk's latestConfig to equal this config, so the checks that
        // follow see the new mode and not the previous one.
        rule.waitUntil(10_000) { rule.activity.latestConfig == config }
    }

    /**
     * True when any node's text contains the given text, ignoring case.
     */
    private fun shown(text: String) =
        rule.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits in real time (network, images) until [text] shows. */
    private fun seen(text: String, ms: Long = 20_000) = rule.waitUntil(ms) { shown(text) }

    /** With the clock stopped: lets real time pass, one frame at a time, until [done]. */
    private fun frames(ms: Long = 20_000, done: () -> Boolean) {
        // Each pass sleeps 20 ms of real time so loads can progress, then advances one frame.
        // check throws once the time limit has passed.
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            rule.mainClock.advanceTimeByFrame()
        }
    }

    /**
     * A local-photos mode with nothing in the library shows the pairing instructions.
     */
    @Test fun myPhotosEmptyLibraryShowsThePairingCode() {
        show(DisplayMode.PHOTOS_LOCAL)
        seen("Scan the code with your phone")
        seen("and enter")
    }

    @Test fun internetPhotosShowTheApodWithItsCaption() {
        show(DisplayMode.PHOTOS_WEB)
        // Ken Burns never lets Compose idle: frames are stepped by hand.
        rule.mainClock.autoAdvance = false
        frames { shown("Astronomy Picture of the Day") }
    }

    @Test fun aiArtShowsThePromptThenTheNextAfterTheIntervalAndHidesTheCaption() {
        show(DisplayMode.AI_ART) { copy(ai = AiSettings(prompts = listOf("alpha", "beta"), style = "", intervalSec = 30)) }
        rule.mainClock.autoAdvance = false
        frames { shown("Alpha") || shown("Beta") }
        // Either prompt may come first, so first and second are assigned by whichever is on
        // screen.
        val (first, second) = if (shown("Alpha")) "Alpha" to "Beta" else "Beta" to "Alpha"
        // The caption hides after 10 s; the next image comes after 30 s.
        rule.mainClock.advanceTimeBy(12_000)
        // At 12 s, past the 10 s mark, the first caption is gone.
        assertFalse(shown(first))
        rule.mainClock.advanceTimeBy(16_000)
        // At 28 s the second image has not come yet.
        assertFalse(shown(second))
        // 31 s passes the 30 s interval; frames then waits for the next image to load.
        rule.mainClock.advanceTimeBy(3_000)
        frames { shown(second) }
    }

    @Test fun aiArtWithoutPromptsSaysSo() {
        // A list holding only a blank prompt counts as having no prompts.
        show(DisplayMode.AI_ART) { copy(ai = AiSettings(prompts = listOf(" "))) }
        seen("No prompts")
        seen("Add prompts in Settings")
    }

    @Test fun weatherSimpleShowsTheCityAndTheTogglesChooseTheRows() {
        show(DisplayMode.WEATHER)
        seen("San Francisco — Now")
        seen("Sunrise")
        assertFalse(shown("High / Low"))
        // Turning city and sun off and high/low on changes which rows show.
        show(DisplayMode.WEATHER) {
            copy(weather = weather.copy(simpleShowCity = false, simpleShowSun = false, simpleShowHighLow = true))
        }
        seen("High / Low")
        assertFalse(shown("San Francisco"))
        assertFalse(shown("Sunrise"))
    }

    @Test fun weatherDetailedShowsDetailsHoursAndDays() {
        show(DisplayMode.WEATHER) { copy(weather = weather.copy(layout = WeatherLayout.DETAILED)) }
        seen("Feels like")
        seen("Humidity")
        seen("Next hours")
    }

    @Test fun worldClockShowsTheZones() {
        show(DisplayMode.WORLD_CLOCK)
        seen("New York")
        seen("London")
    }

    @Test fun triviaAsksAQuestionFromTheService() {
        show(DisplayMode.TRIVIA) { copy(trivia = trivia.copy(topic = "Space")) }
        seen("Trivia — Space")
        // The question came from the service, so the offline note does not show.
        assertFalse(shown("Offline questions"))
    }

    @Test fun puzzleAsksARiddleThenShowsTheAnswer() {
        show(DisplayMode.PUZZLE) { copy(puzzle = puzzle.copy(kinds = setOf(PuzzleKind.RIDDLE), thinkSec = 10)) }
        seen("Riddles")
        // 11 s passes thinkSec of 10, so the answer is revealed.
        rule.mainClock.advanceTimeBy(11_000)
        seen("Answer")
    }

    @Test fun languageShowsTheWordOfTheDay() {
        show(DisplayMode.LANGUAGE) { copy(language = language.copy(style = LanguageStyle.WORD_OF_THE_DAY)) }
        seen("Word of the day")
    }

    @Test fun messagesShowTheServiceBoards() {
        show(DisplayMode.BOARD)
        // The board's effects never let Compose idle either.
        rule.mainClock.autoAdvance = false
        frames { shown("Welcome home, Robin!") }
    }

    @Test fun sleepShowsADimClockOrNothing() {
        show(DisplayMode.SLEEP) { copy(sleep = sleep.copy(style = SleepStyle.DIM_CLOCK)) }
        // The dim clock shows the current time as h:mm.
        seen(LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm")))
        show(DisplayMode.SLEEP) { copy(sleep = sleep.copy(style = SleepStyle.BLACK)) }
        // The BLACK style draws no clock, so no text with a colon remains.
        rule.waitUntil(5_000) { !shown(":") }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themesPaintTheDayOrNightPalette() {
        // Waits for idle, draws the decor view into a bitmap and reads the pixel two in from the
        // left edge and three up from the bottom.
        fun corner(): Int {
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap.getPixel(2, view.height - 3)
        }
        // The gallery theme: paper by day, ink by night.
        show(DisplayMode.WEATHER) { copy(appearance = AppearanceSettings(dayNight = DayNight.ALWAYS_DAY)) }
        // Forcing day paints the day background in the corner; forcing night paints the night one.
        assertEquals(0xFFF2F0EB.toInt(), corner())
        show(DisplayMode.WEATHER) { copy(appearance = AppearanceSettings(dayNight = DayNight.ALWAYS_NIGHT)) }
        assertEquals(0xFF0B0B0B.toInt(), corner())
    }
}
