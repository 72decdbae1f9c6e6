package co.v23.ambientframe.sync

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.PhotoSettings
import co.v23.ambientframe.net.FakeService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The library mirror: the chosen albums, newest first, downloaded, the rest evicted. */
@RunWith(AndroidJUnit4::class)
class LibrarySyncTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()

    @After fun tearDown() = service.close()

    /**
     * Runs [block] off the main thread, as the app's sync does, while this (main) thread runs what
     * is posted to it: Coil, making the previews, hands work to the main thread.
     */
    private fun offMain(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 30_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        runBlocking { job.await() }
    }

    private fun id(n: Int) = "00000000-0000-0000-0000-00000000000$n"

    @Test fun mirrorsTheChosenAlbumsNewestFirstAndEvictsTheRest() {
        service.on("GET /v1/library") {
            200 to """{"version":4,"photos":[
                {"id":"${id(1)}","albumId":"home","bytes":7,"createdAt":"2024-01-01"},
                {"id":"${id(2)}","albumId":"home","bytes":7,"createdAt":"2024-02-01"},
                {"id":"${id(3)}","albumId":"work","bytes":7,"createdAt":"2024-03-01"}]}"""
        }
        for (n in 1..3) service.on("GET /v1/library/photos/${id(n)}") { 200 to "photo-$n".toByteArray() }
        service.attach(app, AppConfig(photo = PhotoSettings(libraryAlbums = listOf("home"))))
        val dir = File(app.filesDir, "library")
        val stale = File(dir, id(9)).apply { writeText("old") }

        offMain { LibrarySync.sync(force = true) }
        assertEquals(listOf(id(2), id(1)), LibrarySync.photos.value.map { it.id })
        assertEquals("photo-2", LibrarySync.localFile(id(2))!!.readText())
        assertEquals(0, service.count("GET /v1/library/photos/${id(3)}"))
        assertFalse(stale.exists())
        assertEquals(emptyList<String>(), dir.list()!!.filter { it.endsWith(".part") })

        // The version the sync check already fetched stops a second run before the index. The album
        // change also started syncs in the app: let them end first.
        var n: Int
        do { n = service.calls.size; offMain { Thread.sleep(1_000) } } while (n != service.calls.size)
        val before = service.count("GET /v1/library")
        offMain { LibrarySync.sync(knownRemote = 4) }
        assertEquals(before, service.count("GET /v1/library"))
        assertEquals(0, service.count("GET /v1/library/version"))
    }
}
