/*
 * Robolectric Compose tests that drive MainActivity's settings screen through its semantics tree
 * and check what the repository ends up holding. Before each test a default AppConfig is stored
 * with auth cleared. Tests then go through the section tabs by title, act on page controls found
 * by their text, and check either the screen or the config read back from the repository. The
 * helpers take the first node with a given text as the tab and the last one as the page control,
 * and each waits for idle so the next lookup sees the recomposed tree. Two tests point the service
 * URL at a FakeService or at a local address and wait for the messages the page shows.
 */
package co.v23.ambientframe.ui.settings

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.MainActivity
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DayNight
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.ServiceSettings
import co.v23.ambientframe.kiosk.KioskActivity
import co.v23.ambientframe.net.FakeService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The settings screen (MainActivity): its pages, what they save, and the service actions. */
@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so it is looked up through rule.activity on every use and still resolves
     * after the activity is recreated.
     */
    private val repo get() = (rule.activity.application as App).configRepository

    @Before fun freshConfig() = store(AppConfig())

    private fun store(config: AppConfig) {
        // Clearing auth before replacing the config keeps a token from an earlier run from
        // changing what the service page shows. The idle wait lets the UI recompose with the new
        // config before the test goes on.
        runBlocking { repo.saveAuth(null); repo.replace(config) }
        rule.waitForIdle()
    }

    /** The section tab: the first node with its title (pages come below the tabs). */
    private fun open(title: String) {
        // The tab row may be scrolled out of view, so it is scrolled into view before the click.
        rule.onAllNodesWithText(title).onFirst().performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** A control on the page: the last node with [text], so a tab of the same name is passed over. */
    private fun node(text: String): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text).onLast().performScrollTo()

    private fun click(text: String) = node(text).performClick().also { rule.waitForIdle() }

    /**
     * Matches a text input whose text contains [label], as a substring. A check can therefore find
     * the field by its typed value, for example "oil on canvas", as well as by its label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo()

    /**
     * Polls for up to 10 seconds. Substring matching lets a prefix such as "Couldn't get a code:"
     * match a message whose end depends on the error.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun everySectionOpensItsPageAndStartOpensTheKiosk() {
        val marks = listOf("Start Ambient", "Every mode", "Add a rule", "Large text", "Shuffle", "Show captions",
            "Show the prompt", "High and low", "24-hour clock", "Difficulty", "Time to think", "Each card",
            "Screen brightness", "Keep the screen on", "Get a pairing code", "Check now")
        // zip would silently drop unpaired entries, so the counts must match and each Section
        // keeps its own mark, in declaration order.
        assertEquals(Section.entries.size, marks.size)
        Section.entries.zip(marks).forEach { (section, mark) ->
            open(section.title)
            // The page heading shows the section title in upper case.
            rule.onNodeWithText(section.title.uppercase()).assertExists()
            rule.onAllNodesWithText(mark, ignoreCase = true).onLast().assertExists()
        }
        open("Start")
        click("Start Ambient")
        // Robolectric records the started intent instead of launching it, so the kiosk start is
        // checked through the shadow.
        assertEquals(KioskActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
    }

    @Test fun aChangeOnEveryPageIsSavedAndShownAgainAfterARecreate() {
        // Each page: one change, then what the page shows of it once the activity is back.
        val pages = listOf<Triple<String, () -> Unit, () -> Unit>>(
            Triple("Playlist", { click("AI art") }, { rule.onAllNodesWithText("AI art")[1].assertIsOn() }),
            Triple("Schedule", {
                click("Add a rule")
                // The new rule's editor has to be showing before its "Ends" control can be
                // clicked.
                waitFor("NEW RULE")
                click("Ends")           // the new rule's window: edit its end
                // One press leaves the end at 6:15 AM, which is saved as 6 * 60 + 15 = 375
                // minutes.
                click("+")
            }, { node("New rule").assertExists(); node("Sleep · 10:00 PM – 6:15 AM").assertExists() }),
            Triple("Appearance", { click("Always night") }, { node("Always night").assertIsSelected() }),
            Triple("My photos", { click("Shuffle") }, { node("Shuffle").assertIsOff() }),
            Triple("Internet photos", { click("Random photography (Picsum)") }, { node("Random photography (Picsum)").assertIsSelected() }),
            Triple("AI art", { field("Style added").performTextReplacement("oil on canvas") }, { field("oil on canvas").assertExists() }),
            Triple("Weather", { click("°C, km/h") }, { node("°C, km/h").assertIsSelected() }),
            Triple("World clock", { click("24-hour clock") }, { node("24-hour clock").assertIsOn() }),
            Triple("Trivia", { click("Space") }, { node("Space").assertIsSelected() }),
            Triple("Puzzle", { click("Riddles") }, { node("Riddles").assertIsOff() }),
            Triple("Language", { click("Word of the day") }, { node("Word of the day").assertIsSelected() }),
            Triple("Sleep", { click("Black screen") }, { node("Black screen").assertIsSelected() }),
            Triple("Always-on & TV", { click("Start Ambient when the device starts") }, { node("Start Ambient when the device starts").assertIsOn() }),
            Triple("ChatGPT, Claude & screens", { field("PhotoService URL").performTextReplacement("http://127.0.0.1:9") }, { field("http://127.0.0.1:9").assertExists() }),
            Triple("About & updates", { click("Update automatically") }, { node("Update automatically").assertIsOff() }),
        )
        // Every change is made before anything is checked, so the checks after the recreate cover
        // all fifteen pages together.
        pages.forEach { (title, change, _) -> open(title); change() }
        // Saves run one after another, so once the last has landed all have.
        rule.waitUntil(5_000) { runBlocking { !repo.config.first().updates.auto } }
        val saved = runBlocking { repo.config.first() }
        // The AI art mode is expected at the end of the playlist, after the entries that were
        // already there.
        assertEquals(DisplayMode.AI_ART, saved.playlist.last())
        assertEquals(6 * 60 + 15, saved.schedule.last().endMinute)
        assertEquals(DayNight.ALWAYS_NIGHT, saved.appearance.dayNight)
        assertEquals("oil on canvas", saved.ai.style)
        assertEquals("http://127.0.0.1:9", saved.service.urlOverride)

        // The activity is destroyed and rebuilt, so everything shown afterwards has to come back
        // from the saved config.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        // The open page survives the recreate too.
        node("Update automatically").assertIsOff()
        pages.forEach { (title, _, check) -> open(title); check() }
    }

    @Test fun pairingCodeAndJoiningWithAnEmptyCode() = FakeService().use { service ->
        service.on("POST /v1/pairing-code") {
            // The page is expected to show this code split into groups of three, as "482 913".
            200 to """{"code":"482913","expiresAt":"2030-01-01T00:00:00Z","uploadUrl":"${service.url}/upload?code=482913","mcpUrl":"${service.url}/mcp"}"""
        }
        service.on("GET /v1/screens") { 200 to """{"screens":[{"id":"dev","name":"Kitchen"}]}""" }
        // The join fails with 404 when the request carries an empty code. Clicking Join with
        // nothing typed should surface the service's message.
        service.on("POST /v1/devices/join") { c ->
            if (String(c.body).contains("\"code\":\"\"")) 404 to """{"error":"invalid_code","message":"Unknown pairing code"}"""
            else 200 to """{"accountId":"other","deviceId":"dev","token":"t2","mcpUrl":""}"""
        }
        store(AppConfig(service = ServiceSettings(service.url)))
        open("ChatGPT, Claude & screens")
        // Waits for the screen list from GET /v1/screens to load before asking for a code.
        waitFor("Kitchen · this screen")
        click("Get a pairing code")
        waitFor("482 913")
        click("Join")
        waitFor("Couldn't join: Unknown pairing code")
    }

    @Test fun anUnreachableServiceSaysSo() {
        Thread.sleep(1_000) // lets the app's first sync tick end, so it stores no device token after this
        // The test expects nothing to answer at this address, so both the status check and the
        // code request fail.
        store(AppConfig(service = ServiceSettings("http://127.0.0.1:9")))
        open("ChatGPT, Claude & screens")
        waitFor("Couldn't reach PhotoService")
        click("Get a pairing code")
        waitFor("Couldn't get a code:")
    }
}
