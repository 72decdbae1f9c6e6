/*
 * Checks the board mode end to end. A FakeService serves three boards on the boards route, and the
 * kiosk is pointed at it with a playlist of only the board mode. A sync runs and then init reads
 * the cache back, and the test reads every text node on screen. The note, the checklist's done
 * item and the countdown label must show. The board for another screen, the board whose until date
 * has passed and the item whose until time has passed must not.
 */
package co.v23.ambientframe.board

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.kiosk.KioskActivity
import co.v23.ambientframe.net.FakeService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Messages in the kiosk: boards synced from the service, due for this screen, live items drawn in z order. */
@RunWith(AndroidJUnit4::class)
class BoardModeTest {
    /**
     * The kiosk activity is launched before the test body runs, so it starts with whatever config
     * the app holds until attach replaces it.
     */
    @get:Rule val rule = createAndroidComposeRule<KioskActivity>()
    private val service = FakeService()

    /**
     * Closing the service also puts the app's auth and config back to the defaults, so later tests
     * do not call a stopped server.
     */
    @After fun tearDown() = service.close()

    @Test fun showsTheLiveItemsOfTheBoardsDueHereInZOrder() {
        service.on("GET /v1/boards") {
            200 to """{"version":3,"boards":[
              {"id":"home","screens":["dev"],"items":[
                {"id":"n","kind":"note","text":"Dinner at 7","z":2,"pin":"tape"},
                {"id":"c","kind":"checklist","title":"Shopping","items":[{"text":"Milk","done":true},{}]},
                {"id":"d","kind":"countdown","to":"2999-01-01","label":"until the trip"},
                {"id":"old","kind":"text","text":"Gone","until":"2001-01-01T10:00:00Z"}]},
              {"id":"other","screens":["someone-else"],"items":[{"id":"x","kind":"text","text":"Not here"}]},
              {"id":"past","until":"2001-01-01","items":[{"id":"y","kind":"text","text":"Over"}]}]}"""
        }
        val app = rule.activity.application as App
        service.attach(app, AppConfig(playlist = listOf(DisplayMode.BOARD), schedule = emptyList()))
        // Waiting for the sync lets the served document arrive before init reads the cache back;
        // the version 3 checked below comes from that document.
        runBlocking { BoardRepository.sync() }
        // A restart reads the same boards back from the cache file.
        BoardRepository.init(app)
        assertEquals(3, BoardRepository.doc.value.version)

        rule.waitUntil(10_000) { rule.onAllNodesWithText("Shopping").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        // The unmerged tree gives each Text node on its own, and the z-order check below relies on
        // the list's order, which is the order the nodes are fetched in.
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        assertTrue(texts.toString(), texts.containsAll(listOf("Dinner at 7", "Milk", "until the trip")))
        assertTrue(texts.toString(), texts.none { it in listOf("Gone", "Not here", "Over") })
        // The note (z 2) comes after the checklist (z 0) although the board lists it first.
        assertTrue(texts.indexOf("Milk") < texts.indexOf("Dinner at 7"))
    }
}
