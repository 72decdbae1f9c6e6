package co.v23.ambientframe.sources

import android.util.Log
import co.v23.ambientframe.App
import co.v23.ambientframe.content.Language
import co.v23.ambientframe.content.Word
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.net.PhotoService
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * Vocab decks that grow: the language's built-in words plus words saved earlier, extended with
 * pages fetched from [PhotoService.vocab] (paged by a stored cursor) until [MAX_WORDS] is reached.
 * Fetched words persist to JSON under filesDir/vocab. Each language has two independent positions
 * in its deck — "card" (next card) and "wotd" (word of the day, kept fixed for a calendar day).
 */
object VocabDecks {
    private const val MAX_WORDS = 3000
    private const val FETCH_WHEN_LEFT = 10
    private val lock = Mutex()
    private val decks = mutableMapOf<String, MutableList<Word>>()
    private var retryAt = 0L  // after a failed fetch, wait 5 minutes before fetching again

    private val json = ConfigRepository.json
    private fun file(lang: String) = File(App.instance.filesDir, "vocab/$lang.json")

    private suspend fun deck(lang: Language): MutableList<Word> {
        decks[lang.code]?.let { return it }
        val saved = withContext(Dispatchers.IO) {
            // A missing or unreadable file gives an empty list.
            runCatching { json.decodeFromString(ListSerializer(Word.serializer()), file(lang.code).readText()) }
                .getOrDefault(emptyList())
        }
        // Built-in words come first, and distinctBy keeps the first copy.
        val d = (lang.words + saved).distinctBy { it.word.lowercase() }.toMutableList()
        decks[lang.code] = d
        return d
    }

    suspend fun nextCard(lang: Language): Word = lock.withLock { step(lang, "card") }

    /** The word of the day: stable per calendar day (persisted), from its own walk through the deck. */
    suspend fun wordOfTheDay(lang: Language, date: LocalDate = LocalDate.now()): Word =
        lock.withLock {
            val key = "wotd:${lang.code}"
            // With limit 2, a word that contains '|' stays whole.
            val cached = prefs.getString(key, null)?.split('|', limit = 2)
            if (cached != null && cached[0] == date.toString()) {
                // If the cached word is no longer in the deck, a new word is picked and stored for
                // the day.
                deck(lang).firstOrNull { it.word == cached.getOrNull(1) }?.let { return@withLock it }
            }
            step(lang, "wotd").also { w -> prefs.edit().putString(key, "$date|${w.word}").apply() }
        }

    /** One step through a deck: grow when low, start over at the end of the deck. */
    private suspend fun step(lang: Language, walk: String): Word {
        val d = deck(lang)
        val posKey = "pos:$walk:${lang.code}"
        var pos = prefs.getInt(posKey, 0)
        // Growing comes before the wrap below, so freshly fetched words are shown before the walk
        // starts over.
        if (d.size - pos <= FETCH_WHEN_LEFT) grow(lang, d)
        if (pos >= d.size) pos = 0
        prefs.edit().putInt(posKey, pos + 1).apply()
        return d[pos]
    }

    private suspend fun grow(lang: Language, d: MutableList<Word>) {
        // The limit is checked before fetching, so a deck can pass it by up to one page, for
        // example 2990 + 25 = 3015.
        if (System.currentTimeMillis() < retryAt || d.size >= MAX_WORDS) return
        if (!PhotoService.isConfigured()) return
        runCatching {
            val curKey = "cursor:vocab:${lang.code}"
            val r = PhotoService.vocab(lang.code, 25, prefs.getString(curKey, null))
            val known = d.mapTo(hashSetOf()) { it.word.lowercase() }
            // The set's add is false for a word already in the deck or earlier in this page, so
            // both kinds of duplicate are dropped, ignoring case.
            val fresh = r.items.filter { known.add(it.word.lowercase()) }
                .map { Word(it.word, it.meaning, it.example, it.exampleMeaning, it.reading) }
            if (r.cursor.isNotBlank()) prefs.edit().putString(curKey, r.cursor).apply()
            // This return leaves grow itself, so no file is written, and the cursor saved above
            // still moves on past a page of only known words.
            if (fresh.isEmpty()) return
            d.addAll(fresh)
            // Persist only the appended tail — the built-in seed stays out of the file.
            val extra = d.drop(lang.words.size)
            withContext(Dispatchers.IO) {
                file(lang.code).apply { parentFile?.mkdirs() }
                    .writeText(json.encodeToString(ListSerializer(Word.serializer()), extra))
            }
        }.onFailure {
            Log.w("Content", "vocab ${lang.code}: ${it.message}")
            retryAt = System.currentTimeMillis() + 300_000
        }
    }
}
