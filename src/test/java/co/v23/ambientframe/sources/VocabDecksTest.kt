/*
 * Checks VocabDecks on the "it" language. nextCard deals every built-in word in order and then
 * words from the service, skipping any that repeat a built-in in another letter case. The grown
 * deck is kept under vocab/it.json in filesDir. wordOfTheDay is checked to be the same for one
 * date and different on the next.
 */
package co.v23.ambientframe.sources

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.content.Vocabulary
import co.v23.ambientframe.net.FakeService
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Language decks: built-in words first, grown from the service when few are left, words of the day kept. */
@RunWith(AndroidJUnit4::class)
class VocabDecksTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()

    @After fun tearDown() = service.close()

    /**
     * A vocab item JSON that uses the given text as both id and word.
     */
    private fun word(w: String) = """{"id":"$w","word":"$w","meaning":"m","example":"e","exampleMeaning":"em"}"""

    @Test fun builtInWordsComeFirstThenNewWordsFromTheService() = runBlocking {
        val lang = Vocabulary.languages.getValue("it")
        // "Stella" is a built-in word in another case: dropped.
        service.on("GET /v1/vocab") { 200 to """{"items":[${word("sole")},${word("Stella")},${word("luna")}],"cursor":"c1"}""" }
        service.attach(app)
        // Two cards past the built-in count, enough to reach both new service words.
        val cards = List(lang.words.size + 2) { VocabDecks.nextCard(lang) }
        assertEquals(lang.words, cards.take(lang.words.size))
        assertEquals(listOf("sole", "luna"), cards.drop(lang.words.size).map { it.word })
        assertTrue(service.count("GET /v1/vocab") >= 1)
        // The saved deck file holds the new word "sole" but not the case-variant duplicate.
        assertTrue(File(app.filesDir, "vocab/it.json").readText().let { "sole" in it && "Stella" !in it })

        val day = LocalDate.of(2030, 5, 1)
        val today = VocabDecks.wordOfTheDay(lang, day)
        // The same date gives the same word; the next date gives a different one.
        assertEquals(today, VocabDecks.wordOfTheDay(lang, day))
        assertNotEquals(today, VocabDecks.wordOfTheDay(lang, day.plusDays(1)))
    }
}
