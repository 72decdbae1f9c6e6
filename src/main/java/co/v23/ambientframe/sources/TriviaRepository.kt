/*
 * Hands out trivia questions one at a time, drawing first on questions fetched from PhotoService
 * and otherwise on a built-in offline list. Each call to next may refill an in-memory queue,
 * twenty questions per request, resuming from a paging cursor kept in shared preferences for the
 * current topic and difficulty. A failed request records a readable reason for the offline state
 * and holds off further requests for five minutes, while the built-in list is served in a shuffled
 * order that starts over once used up.
 */
package co.v23.ambientframe.sources

import android.content.Context
import co.v23.ambientframe.App
import co.v23.ambientframe.data.Difficulty
import co.v23.ambientframe.data.TriviaSettings
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.net.ServiceException

class TriviaRepository(private val settings: TriviaSettings) {

    /**
     * Questions fetched online that are not yet served; next takes from the front, so they come
     * out in the order received.
     */
    private val queue = ArrayDeque<TriviaQuestion>()
    /**
     * Iterates a shuffled copy of OFFLINE, so each built-in question appears once per round before
     * the list is reshuffled.
     */
    private var offlineOrder = OFFLINE.shuffled().iterator()
    /**
     * Epoch milliseconds before which no fetch is tried; zero lets the first call fetch at once.
     */
    private var nextFetchAt = 0L
    private var offlineReason: String? = null
    /**
     * Topic and difficulty are read once here, so each combination resumes its own paging
     * position.
     */
    private val cursorKey = "cursor:${settings.topic}:${settings.difficulty}"
    /**
     * Lazy, so preferences are first opened when the cursor is first read, on the first fetch
     * attempt.
     */
    private val prefs by lazy { App.instance.getSharedPreferences("trivia", Context.MODE_PRIVATE) }

    /**
     * Not cached: every read and write goes to preferences, and apply saves in the background.
     */
    private var cursor: String?
        get() = prefs.getString(cursorKey, null)
        set(v) = prefs.edit().putString(cursorKey, v).apply()

    /**
     * Null until a fetch fails and cleared again by the next successful fetch.
     */
    fun getOfflineReason(): String? = offlineReason

    /**
     * Example: with 4 questions queued and the backoff over, 20 more are fetched, so 24 are queued
     * and the first is returned; after a failure the remaining queued questions are still served
     * before any offline ones.
     */
    suspend fun next(): TriviaQuestion {
        if (queue.size < 5 && System.currentTimeMillis() >= nextFetchAt) {
            runCatching {
                PhotoService.trivia(
                    settings.topic,
                    settings.difficulty.takeIf { it != Difficulty.ANY }?.name?.lowercase(),
                    20,
                    cursor,
                )
            }.onSuccess { r ->
                queue.addAll(r.questions.map {
                    TriviaQuestion(it.question, it.answer, it.choices, it.category, it.difficulty, it.funFact)
                })
                // A blank cursor from the service is ignored, so the previous position is kept.
                if (r.cursor.isNotBlank()) cursor = r.cursor
                offlineReason = null
            }.onFailure { e ->
                offlineReason = when ((e as? ServiceException)?.code) {
                    "not_configured" -> "Offline questions · PhotoService not set up"
                    "quota_exceeded" -> "Offline questions · today's AI trivia used up"
                    else -> "Offline questions · can't reach PhotoService"
                }
                // Backs off 300,000 ms; a success leaves this unchanged, so the next refill can
                // run as soon as fewer than five remain.
                nextFetchAt = System.currentTimeMillis() + 5 * 60_000
            }
        }
        queue.removeFirstOrNull()?.let { return it }
        if (!offlineOrder.hasNext()) offlineOrder = OFFLINE.shuffled().iterator()
        return offlineOrder.next()
    }

    companion object {
        val TOPICS = listOf(
            "General knowledge", "Science", "Space", "Nature", "History",
            "Geography", "Art", "Music", "Movies & TV", "Food", "Sports", "Technology", "Language & words",
        )

        /**
         * Choices are shuffled once when OFFLINE is built, so their order stays the same across
         * rounds; difficulty is always "medium".
         */
        private fun q(question: String, answer: String, wrong: List<String>, cat: String, fact: String) =
            TriviaQuestion(question, answer, (wrong + answer).shuffled(), cat, "medium", fact)

        val OFFLINE = listOf(
            q("What is the largest planet in our solar system?", "Jupiter", listOf("Saturn", "Neptune", "Earth"),
                "Space", "Jupiter is so big that more than 1,300 Earths could fit inside it."),
            q("Which element has the chemical symbol 'Au'?", "Gold", listOf("Silver", "Argon", "Aluminium"),
                "Science", "The symbol comes from 'aurum', the Latin word for gold."),
            q("In which year did humans first land on the Moon?", "1969", listOf("1965", "1972", "1959"),
                "History", "Apollo 11's computer had about 4 KB of erasable memory."),
            q("What is the capital of Australia?", "Canberra", listOf("Sydney", "Melbourne", "Perth"),
                "Geography", "Canberra was purpose-built as a compromise between rivals Sydney and Melbourne. Parliament moved there in 1927."),
            q("How many bones are in the adult human body?", "206", listOf("186", "212", "198"),
                "Science", "Babies are born with around 300 bones; many fuse together as they grow."),
            q("Which ocean is the largest?", "Pacific", listOf("Atlantic", "Indian", "Arctic"),
                "Geography", "The Pacific covers more area than all of Earth's land put together."),
            q("Who painted the ceiling of the Sistine Chapel?", "Michelangelo", listOf("Raphael", "Leonardo da Vinci", "Donatello"),
                "Art", "Michelangelo considered himself a sculptor first and was reluctant to take the commission."),
            q("What is the hardest natural substance?", "Diamond", listOf("Quartz", "Titanium", "Granite"),
                "Science", "Diamond and graphite are both made of pure carbon; only the arrangement of atoms differs."),
            q("What is the smallest prime number?", "2", listOf("1", "3", "0"),
                "General knowledge", "2 is the only even prime number."),
            q("Which planet has the shortest day?", "Jupiter", listOf("Mercury", "Earth", "Mars"),
                "Space", "A day on Jupiter lasts just under 10 hours."),
            q("The Great Barrier Reef lies off the coast of which country?", "Australia", listOf("Indonesia", "Philippines", "New Zealand"),
                "Nature", "It is the largest structure built by living things and can be seen from space."),
            q("What do bees collect to make honey?", "Nectar", listOf("Pollen", "Sap", "Dew"),
                "Nature", "Honey found in ancient Egyptian tombs was still edible thousands of years later."),
        )
    }
}
