package co.v23.ambientframe.clock

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.ClockLayout
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.HomeCity
import co.v23.ambientframe.data.WorldClockSettings
import co.v23.ambientframe.kiosk.KioskActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/** The world clock as the kiosk shows it: the large local layout and the equal grids. */
@RunWith(AndroidJUnit4::class)
class WorldClockModeTest {
    @get:Rule val rule = createAndroidComposeRule<KioskActivity>()

    private fun show(faceId: String, layout: ClockLayout, use24h: Boolean = false) {
        val clocks = WorldClockSettings(home = HomeCity("Oslo", "Europe/Oslo"),
            zones = listOf("Asia/Tokyo", "Europe/London", "Europe/Oslo"), faceId = faceId, layout = layout, use24h = use24h)
        val config = AppConfig(playlist = listOf(DisplayMode.WORLD_CLOCK), schedule = emptyList(), clocks = clocks)
        runBlocking { (rule.activity.application as App).configRepository.replace(config) }
        rule.waitUntil(10_000) { rule.activity.latestConfig == config }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(vararg present: String, absent: List<String>) = rule.waitUntil(10_000) {
        present.all { shown(it) } && absent.none { shown(it) }
    }

    @Test fun largeLocalTimeThenEqualGrids() {
        // Local time large, the other zones listed under "Elsewhere"; the home zone is not repeated.
        show("classic", ClockLayout.LOCAL_LARGE)
        waitFor("Oslo", "ELSEWHERE", "Tokyo", "London", absent = emptyList())
        rule.waitUntil(1_000) { rule.onAllNodesWithText("Oslo").fetchSemanticsNodes().size == 1 }
        // The equal grid holds only the other zones...
        show("classic", ClockLayout.GRID)
        waitFor("Tokyo", "London", absent = listOf("ELSEWHERE", "Oslo"))
        // ...except on a scene face, where the local zone leads the grid.
        show("lakeside", ClockLayout.GRID)
        waitFor("Oslo", "Tokyo", "London", absent = listOf("ELSEWHERE"))
    }

    @Test fun homeCityAndZonesShowTheirOwnTime() {
        // A device in UTC: Oslo and Tokyo are ahead of it, and each shows its own wall time.
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            show("classic", ClockLayout.LOCAL_LARGE, use24h = true)
            fun at(zone: String) = ZonedDateTime.now(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("HH:mm"))
            rule.waitUntil(10_000) { shown(at("Europe/Oslo")) && shown(at("Asia/Tokyo")) && shown(at("Europe/London")) }
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }
}
