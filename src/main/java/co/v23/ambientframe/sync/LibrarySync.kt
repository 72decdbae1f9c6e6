package co.v23.ambientframe.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import co.v23.ambientframe.App
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.net.LibPhoto
import co.v23.ambientframe.net.LibraryIndex
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.net.downloadPhoto
import co.v23.ambientframe.net.uploadThumb
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Precision
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mirror of the backend library onto internal storage, so playback is local.
 * Only the configured albums are held, newest first, bounded by a byte budget.
 * The index is cached on disk so the collection can play offline.
 */
object LibrarySync {
    private const val TAG = "LibrarySync"
    private val lock = Mutex()

    /** Set by [init]; the mirror's on-disk home and its last-fetched index. */
    internal lateinit var dir: File
    internal lateinit var indexFile: File
    internal val json = ConfigRepository.json

    private val _index = MutableStateFlow<LibraryIndex?>(null)
    val index: StateFlow<LibraryIndex?> = _index.asStateFlow()

    private val _photos = MutableStateFlow<List<LocalPhoto>>(emptyList())
    val photos: StateFlow<List<LocalPhoto>> = _photos.asStateFlow()

    /** Non-null while photos are downloading, e.g. "Downloading 12 of 240". */
    private val _progress = MutableStateFlow<String?>(null)
    val progress: StateFlow<String?> = _progress.asStateFlow()

    fun init(context: Context) {
        dir = File(context.filesDir, "library").apply { mkdirs() }
        indexFile = File(dir, "index.json")
        // A missing or unreadable index yields null, so nothing plays until a sync succeeds.
        val cached = runCatching { json.decodeFromString(LibraryIndex.serializer(), indexFile.readText()) }.getOrNull()
        _index.value = cached
        // An empty album list means no album filter.
        publish(cached, emptyList())
    }

    /** Ids of photos whose preview was already uploaded from this device. */
    private val previewed by lazy {
        App.instance.getSharedPreferences("library_previews", Context.MODE_PRIVATE)
    }

    /** Uploads previews for up to 40 held photos per call that have none yet. */
    private suspend fun makePreviews(photos: List<LibPhoto>) {
        val done = previewed.getStringSet("ids", emptySet()) ?: emptySet()
        val todo = photos.filter { it.id !in done && fileFor(it).exists() }.take(40)
        if (todo.isEmpty()) return
        val loader = Coil.imageLoader(App.instance)
        val made = mutableSetOf<String>()
        for (p in todo) {
            try {
                val r = loader.execute(
                    ImageRequest.Builder(App.instance)
                        .data(fileFor(p)).size(480)
                        .precision(Precision.INEXACT)
                        .allowHardware(false).build()
                )
                // Failed or non-bitmap loads are skipped without being marked done.
                val bmp = (((r as? SuccessResult)?.drawable)
                    as? BitmapDrawable)?.bitmap ?: continue
                // Lower the JPEG quality until the thumb fits in 190 KB.
                val bytes = withContext(Dispatchers.Default) {
                    var q = 80
                    var out: ByteArray
                    do {
                        val o = ByteArrayOutputStream()
                        bmp.compress(Bitmap.CompressFormat.JPEG, q, o)
                        out = o.toByteArray(); q -= 15
                    } while (out.size > 190 * 1024 && q > 20)
                    out
                }
                PhotoService.uploadThumb(p.id, bytes)
                made += p.id
            } catch (t: Throwable) {
                Log.w(TAG, "preview ${p.id}", t)
            }
        }
        if (made.isNotEmpty()) {
            val live = photos.map { it.id }.toSet()
            // Ids missing from the current list are dropped so the set stays bounded; failed
            // previews are not recorded and are retried on a later call.
            previewed.edit().putStringSet("ids", (done.filter { it in live } + made).toSet())
                .apply()
        }
    }

    /** Bytes held by mirrored photos, not counting the index. */
    fun bytesOnDevice(): Long =
        dir.listFiles()?.filter { it.name != "index.json" }?.sumOf { it.length() } ?: 0L

    private fun fileFor(p: LibPhoto) = File(dir, p.id)

    /** True if the photo's file name is a plain entry directly inside [dir]. */
    private fun inDir(p: LibPhoto): Boolean = p.id != "index.json" && runCatching {
        // Canonical paths resolve "..", separators and links, so an id that would land outside dir
        // or in a subfolder fails this; an IOException from canonicalFile also counts as outside.
        fileFor(p).canonicalFile.parentFile == dir.canonicalFile
    }.getOrDefault(false)

    /** Local file for a photo id, if mirrored. */
    fun localFile(id: String): File? {
        if (!::dir.isInitialized) return null
        val f = File(dir, id)
        // Only 36-character ids of hex digits and dashes are served, even when another file
        // exists.
        return f.takeIf { it.isFile && id.matches(Regex("[0-9a-f-]{36}")) }
    }

    private fun wanted(idx: LibraryIndex, albums: List<String>): List<LibPhoto> {
        // At most 2 GiB, and at most half the free space plus what is already held.
        val budget = minOf(2L * 1024 * 1024 * 1024, dir.usableSpace / 2 + bytesOnDevice())
        val filtered = idx.photos.filter { (albums.isEmpty() || it.albumId in albums) && inDir(it) }
        var used = 0L
        val out = mutableListOf<LibPhoto>()
        // Newest first, until the byte budget is used up.
        for (p in filtered.sortedByDescending { it.createdAt }) {
            // Stops at the first photo that does not fit, so a smaller older photo is never taken
            // in its place.
            if (used + p.bytes > budget) break
            used += p.bytes; out += p
        }
        return out
    }

    private fun publish(idx: LibraryIndex?, albums: List<String>) {
        val keep = idx?.let { wanted(it, albums) } ?: emptyList()
        // Only files already on disk are shown; failed downloads drop out.
        _photos.value = keep.map { LocalPhoto(it.id, it.albumId, fileFor(it), it.caption) }
            .filter { it.file.exists() }
    }

    /** Pull the index and download what is missing. Unchanged version = no work. */
    suspend fun sync(force: Boolean = false, knownRemote: Int? = null): Unit = lock.withLock {
        if (!PhotoService.isConfigured()) return
        val cfg = App.instance.configRepository.config.first()
        val albums = cfg.photo.libraryAlbums

        val local = _index.value
        if (!force && local != null) {
            val remote = knownRemote ?: PhotoService.libraryVersion()
            // Same version: nothing is downloaded or evicted, only republished with the current
            // albums.
            if (remote == local.version) { publish(local, albums); return }
        }

        val fresh = PhotoService.library()
        withContext(Dispatchers.IO) { indexFile.writeText(json.encodeToString(LibraryIndex.serializer(), fresh)) }
        _index.value = fresh

        val want = wanted(fresh, albums)
        val missing = want.filterNot { fileFor(it).exists() }
        for ((i, p) in missing.withIndex()) {
            _progress.value = "Downloading ${i + 1} of ${missing.size}"
            try { PhotoService.downloadPhoto(p.id, fileFor(p)) }
            catch (t: Throwable) { Log.w(TAG, "download ${p.id}", t) }
            // Republishes after every fifth download (i = 4, 9, 14…).
            if (i % 5 == 4) publish(fresh, albums)   // slideshow grows while we fill
        }
        _progress.value = null

        makePreviews(want)

        // Evict anything no longer wanted (album untracked, or over budget).
        val keepFiles = want.map { it.id }.toSet() + "index.json"
        withContext(Dispatchers.IO) {
            dir.listFiles()?.filter { it.name !in keepFiles && !it.name.endsWith(".part") }
                ?.forEach { it.delete() }
        }
        publish(fresh, albums)
    }
}
