/*
 * Drives PuzzleRepository.next through a FakeService whose GET /v1/puzzles answer the test swaps
 * between steps: first a riddle page, then a scramble page, then a 500. It checks how each item
 * maps to a Puzzle, the scrambled prompt built from a word, and the cursor saved separately for
 * each kind. It also checks that after a failure, answers come from the device and no further
 * request is made.
 */
package co.v23.ambientframe.sources

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.content.Puzzle
import co.v23.ambientframe.data.PuzzleKind
import co.v23.ambientframe.net.FakeService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Riddles and scrambles come from the service, each kind with its own cursor; a failure falls back on device. */
@RunWith(AndroidJUnit4::class)
class PuzzleRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()

    @After fun tearDown() = service.close()

    @Test fun riddlesAndScramblesComeFromTheServiceThenFromTheDevice() = runBlocking {
        service.on("GET /v1/puzzles") {
            200 to """{"items":[{"id":"r1","prompt":"P1","answer":"A1","hint":"","explanation":"E1"}],"cursor":"r1"}"""
        }
        service.attach(app)
        val repo = PuzzleRepository()
        // The empty hint becomes null in the Puzzle, and the prompt, answer and explanation carry
        // over unchanged.
        assertEquals(Puzzle(PuzzleKind.RIDDLE, "P1", "A1", null, "E1"), repo.next(setOf(PuzzleKind.RIDDLE)))

        service.on("GET /v1/puzzles") { 200 to """{"items":[{"id":"s1","word":"planet","meaning":"a world"}],"cursor":"s1"}""" }
        val s = repo.next(setOf(PuzzleKind.SCRAMBLE))
        // The scramble's answer is the service word in upper case.
        assertEquals("PLANET", s.answer)
        // The letters sit after the prompt's first line break, separated by spaces. Stripped, they
        // must be the answer's letters in a different order.
        val letters = s.prompt.substringAfter("\n").replace(" ", "")
        assertEquals("PLANET".toList().sorted(), letters.toList().sorted())
        assertNotEquals("PLANET", letters)
        // Each kind keeps its own key, holding the cursor of the last page read for that kind.
        assertEquals("r1", prefs.getString("cursor:puzzle:RIDDLE", null))
        assertEquals("s1", prefs.getString("cursor:puzzle:SCRAMBLE", null))

        // A failing service: the on-device catalog answers, and no refill is tried for a while.
        service.on("GET /v1/puzzles") { 500 to """{"error":"oops","message":"down"}""" }
        assertEquals(PuzzleKind.RIDDLE, repo.next(setOf(PuzzleKind.RIDDLE)).kind)
        repo.next(setOf(PuzzleKind.SCRAMBLE))
        // Three requests in all: the two pages plus one failed refill. The scramble call after the
        // failure does not reach the service.
        assertEquals(3, service.count("GET /v1/puzzles"))
    }
}
