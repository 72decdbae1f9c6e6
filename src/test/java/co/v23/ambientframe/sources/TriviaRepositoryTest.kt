package co.v23.ambientframe.sources

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.TriviaSettings
import co.v23.ambientframe.net.FakeService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Trivia: service questions first, paged by a stored cursor; then the offline list with its note. */
@RunWith(AndroidJUnit4::class)
class TriviaRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()

    @After fun tearDown() = service.close()

    private fun q(n: Int) = """{"id":"q$n","category":"Space","difficulty":"easy","question":"Q$n?",
        "answer":"A$n","choices":["A$n","B$n"],"funFact":"F$n"}"""

    @Test fun servesPagedQuestionsThenOfflineOnesWithTheQuotaNote() = runBlocking {
        service.on("GET /v1/trivia") { 200 to """{"questions":[${(1..6).joinToString { q(it) }}],"cursor":"q6"}""" }
        service.attach(app)
        val repo = TriviaRepository(TriviaSettings(topic = "Space"))
        assertEquals("Q1?", repo.next().question)
        assertEquals("q6", app.getSharedPreferences("trivia", Context.MODE_PRIVATE).getString("cursor:Space:ANY", null))
        assertEquals("Q2?", repo.next().question)

        // Four left: the next call tops up, and the service's quota answer sets the note.
        service.on("GET /v1/trivia") { 429 to """{"error":"quota_exceeded","message":"Used up"}""" }
        assertEquals("Q3?", repo.next().question)
        assertEquals("Offline questions · today's AI trivia used up", repo.getOfflineReason())
        assertEquals(listOf("Q4?", "Q5?", "Q6?"), List(3) { repo.next().question })
        assertTrue(repo.next() in TriviaRepository.OFFLINE)
        // No second try within the five minutes.
        assertEquals(2, service.count("GET /v1/trivia"))
    }
}
