/*
 * Holds the current boards document in a StateFlow, backed by a JSON file in app storage. init
 * loads that file, and sync replaces it with a copy fetched from PhotoService. showing filters
 * whatever document it is given for one device and moment, and reads no repository state. init
 * must run before sync, because cacheFile is lateinit.
 */
package co.v23.ambientframe.board

import android.content.Context
import android.util.Log
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.net.PhotoService
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BoardRepository {
    private const val TAG = "Boards"

    private val json = ConfigRepository.json
    private val _doc = MutableStateFlow(BoardsDoc())
    val doc: StateFlow<BoardsDoc> = _doc.asStateFlow()

    lateinit var cacheFile: File
        private set

    fun init(context: Context) {
        cacheFile = File(context.filesDir, "boards.json")
        // Any read or decode failure gives an empty BoardsDoc, including a missing file on first
        // run.
        _doc.value = runCatching { json.decodeFromString(BoardsDoc.serializer(), cacheFile.readText()) }
            .getOrDefault(BoardsDoc())
    }

    /** Fetches the boards unless knownRemote matches the cached version. */
    suspend fun sync(knownRemote: Int? = null) {
        // Skips the fetch only when the caller passes a version equal to the cached one; null
        // always fetches.
        if (knownRemote != null && knownRemote == _doc.value.version) return
        val fresh = PhotoService.boards()
        // The file is written before the flow is updated, so a failed write throws and the old
        // document stays published.
        withContext(Dispatchers.IO) {
            cacheFile.writeText(json.encodeToString(BoardsDoc.serializer(), fresh))
        }
        _doc.value = fresh
        Log.i(TAG, "boards v${fresh.version}: ${fresh.boards.size}")
    }

    /** Boards currently on display for this device: in date window, screen match, live items. */
    fun showing(doc: BoardsDoc, deviceId: String?, now: Long = System.currentTimeMillis()): List<Board> {
        // Dates are fixed-width ISO strings, so string comparison orders them by date. from and
        // until are both inclusive.
        val today = LocalDate.now(ZoneId.systemDefault()).toString()
        // A board with no screens, or any board when deviceId is null, is shown on every device. A
        // board stays in the list even when all of its items are filtered out.
        return doc.boards
            .filter { it.from == null || it.from <= today }
            .filter { it.until == null || it.until >= today }
            .filter { b -> b.screens.isEmpty() || deviceId == null || deviceId in b.screens }
            .map { b -> b.copy(items = b.items.filter { liveItem(it, today, now) }) }
    }

    private fun liveItem(item: BoardItem, today: String, now: Long): Boolean {
        val until = item.until ?: return true
        // A 10-character until is a date that stays live through the end of that day. Any other
        // value is parsed first as an offset date-time, then as a local date-time in the system
        // zone. If neither parse works, the item stays visible.
        return if (until.length == 10) until >= today
        else runCatching { OffsetDateTime.parse(until).toInstant().toEpochMilli() > now }
            .recoverCatching { LocalDateTime.parse(until)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() > now }
            .getOrDefault(true) // unparseable -> show
    }
}
