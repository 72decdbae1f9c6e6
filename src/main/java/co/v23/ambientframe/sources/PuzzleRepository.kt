package co.v23.ambientframe.sources

import android.util.Log
import co.v23.ambientframe.content.Puzzle
import co.v23.ambientframe.content.Puzzles
import co.v23.ambientframe.data.PuzzleKind
import co.v23.ambientframe.net.PhotoService

/**
 * Hands out the next puzzle. Riddles and word-scrambles are topped up from [PhotoService],
 * cursor-paged per kind so the pack advances between fetches.
 *
 * Fetch failures are logged and backed off; the puzzle then comes from the local catalog.
 */
class PuzzleRepository {

    private val riddles = ArrayDeque<Puzzle>()
    private val scrambles = ArrayDeque<Puzzle>()

    // No refill is attempted before this time after a failure.
    private var retryAt = 0L

    suspend fun next(kinds: Set<PuzzleKind>): Puzzle {
        // An empty selection means every kind is eligible.
        val types = kinds.ifEmpty { PuzzleKind.entries.toSet() }
        val kind = types.random()

        val queue = when (kind) {
            PuzzleKind.RIDDLE -> riddles
            PuzzleKind.SCRAMBLE -> scrambles
            // Other kinds come straight from the local catalog.
            else -> return Puzzles.next(setOf(kind))
        }

        // Refill only when fewer than 5 are queued, the backoff has passed and the service is
        // configured.
        if (queue.size < 5 && System.currentTimeMillis() >= retryAt && PhotoService.isConfigured()) {
            try {
                fill(kind, queue)
            } catch (t: Throwable) {
                Log.w("Content", "puzzles: ${t.message}")
                // Back off 5 minutes (300,000 ms) before the next refill attempt.
                retryAt = System.currentTimeMillis() + 5 * 60_000
            }
        }

        // Anything the pack couldn't give us is answered from the catalog instead.
        return queue.removeFirstOrNull() ?: Puzzles.next(setOf(kind))
    }

    private suspend fun fill(kind: PuzzleKind, queue: ArrayDeque<Puzzle>) {
        // One cursor per kind, e.g. "cursor:puzzle:RIDDLE", so the two packs page independently.
        val key = "cursor:puzzle:$kind"
        when (kind) {
            PuzzleKind.RIDDLE -> {
                val r = PhotoService.riddles(count = 20, after = prefs.getString(key, null))
                val fresh = r.items.map {
                    Puzzle(
                        kind = PuzzleKind.RIDDLE,
                        prompt = it.prompt,
                        answer = it.answer,
                        hint = it.hint.ifBlank { null },
                        explanation = it.explanation.ifBlank { null },
                    )
                }
                queue.addAll(fresh)
                // A blank cursor keeps the stored one, so the next fetch asks from the same
                // position.
                if (r.cursor.isNotBlank()) prefs.edit().putString(key, r.cursor).apply()
            }

            else -> {
                val r = PhotoService.scrambles(count = 30, after = prefs.getString(key, null))
                val fresh = r.items.map { Puzzles.scrambleOf(it.word, it.meaning) }
                queue.addAll(fresh)
                if (r.cursor.isNotBlank()) prefs.edit().putString(key, r.cursor).apply()
            }
        }
    }
}
