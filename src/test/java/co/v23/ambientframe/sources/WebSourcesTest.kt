/*
 * Checks the ImageSource that webSourceFor builds for each WebSource. The APOD source falls back
 * to its public API when the service answers 404, and the NASA Image Library, Picsum and custom
 * XML and JSON feed sources are covered too. The take helper gathers items from repeated next(w,
 * h) calls, since a call may give null, and each test checks the items' model URL, credit, caption
 * and source.
 */
package co.v23.ambientframe.sources

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.WebPhotoSettings
import co.v23.ambientframe.data.WebSource
import co.v23.ambientframe.net.FakeService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Internet photos from each web source, read from the public APIs' stand-ins (stubs/). */
@RunWith(AndroidJUnit4::class)
class WebSourcesTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()

    @After fun tearDown() = service.close()

    /**
     * The feed URL defaults to empty; only the custom-feed test sets it.
     */
    private fun source(s: WebSource, feed: String = "") = webSourceFor(WebPhotoSettings(source = s, feedUrl = feed))

    /** A batch may come back empty (a page past the end); the next call fetches again. */
    private fun ImageSource.take(n: Int, w: Int = 1920, h: Int = 1080): List<ImageItem> = runBlocking {
        val out = ArrayList<ImageItem>()
        // At most n + 5 calls, adding items only while fewer than n are held. Up to five null
        // calls are absorbed before the list comes back short.
        repeat(n + 5) { if (out.size < n) next(w, h)?.let { out += it } }
        out
    }

    @Test fun apodFallsBackToThePublicApiAndKeepsImagesOnly() {
        service.attach(app) // no /v1/apod route: the service answers 404
        // Five items, even though the service has no route for this source.
        val items = source(WebSource.NASA_APOD).take(5)
        assertEquals(5, items.size)
        items.forEach {
            // hdurl before url; a video has neither image, so it never shows.
            assertTrue(it.model.toString(), Regex("https://apod\\.nasa\\.gov/apod/image/.+_big\\.png").matches(it.model.toString()))
            assertTrue(it.credit!!, Regex(".+, \\d{4}").matches(it.credit!!))
        }
        // Only one service request across five items: after the 404 the source keeps using the
        // public API.
        assertEquals(1, service.count("GET /v1/apod"))
    }

    @Test fun nasaLibraryAndPicsumGiveSizedImagesWithCredits() {
        val nasa = source(WebSource.NASA_IMAGE_LIBRARY).take(2).first()
        assertTrue(nasa.model.toString(), nasa.model.toString().endsWith("~large.jpg"))
        assertTrue(nasa.caption!!.contains("Nebula", ignoreCase = true))
        assertEquals("NASA Image Library", nasa.source)
        // Sizes are clamped to 320..3840.
        val pic = source(WebSource.PICSUM).take(1, 100, 5000).single()
        assertTrue(pic.model.toString(), Regex("https://picsum\\.photos/id/\\d+/320/3840").matches(pic.model.toString()))
        assertTrue(pic.credit!!.isNotBlank())
    }

    @Test fun customFeedsGiveTheirImageUrlsOnce() {
        // The XML feed yields its three image URLs in order, each once, with the query string on
        // the first kept.
        assertEquals(
            listOf(
                "https://feeds.example/images/harbour-dusk.jpg?w=1920&h=1080",
                "https://feeds.example/images/garden.png",
                "https://feeds.example/images/snowy-hills.webp",
            ),
            source(WebSource.CUSTOM_FEED, "https://feeds.example/feed.xml").take(3).map { it.model },
        )
        val json = source(WebSource.CUSTOM_FEED, "https://feeds.example/feed.json").take(3)
        assertEquals("https://feeds.example/images/forest.jpg", json.last().model)
        // For the JSON feed, the third item is the forest image and the source label is the feed's
        // host.
        assertEquals("feeds.example", json.first().source)
    }
}
