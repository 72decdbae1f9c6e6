package co.v23.ambientframe.sources

import java.io.UnsupportedEncodingException
import kotlinx.coroutines.CancellationException

/** Shared base: fetch a batch of results, then serve out of a local queue. */
abstract class BatchedSource : ImageSource {
    private val queue = ArrayDeque<ImageItem>()
    @Throws(UnsupportedEncodingException::class)
    protected abstract suspend fun fetchBatch(width: Int, height: Int): List<ImageItem>

    override suspend fun next(width: Int, height: Int): ImageItem? {
        if (queue.isEmpty()) {
            // A failed fetch is swallowed, so this call returns null and the next call fetches
            // again; a cancellation reaches the caller.
            runCatching { fetchBatch(width, height) }.onSuccess { queue.addAll(it) }
                .onFailure { if (it is CancellationException) throw it }
        }
        return queue.removeFirstOrNull()
    }
}
