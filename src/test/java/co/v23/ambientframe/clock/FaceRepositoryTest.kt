/*
 * Tests the clock-face repository against the faces the App loads at start and against a
 * FakeService that serves custom faces. Decoding is checked directly with ConfigRepository.json,
 * and parseColor with hex strings. The refresh test depends on its order of steps: refresh, a
 * local pick, refresh, init, then refresh with a new server face. Each step checks how the
 * server's active face id meets the locally chosen one.
 */
package co.v23.ambientframe.clock

import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.data.WorldClockSettings
import co.v23.ambientframe.net.FakeService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Clock faces: the built-ins of assets/clock_faces.json as the App loads them, decoding, colours. */
@RunWith(AndroidJUnit4::class)
class FaceRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()

    @After fun tearDown() {
        service.close()
        // Runs init again once the service is closed and the config reset, so the next test starts
        // from what init loads at that point.
        FaceRepository.init(app)
    }

    @Test fun builtInFacesLoadWithTheirDefaults() {
        val faces = FaceRepository.faces.value
        // The default WorldClockSettings face id must resolve to the gallery face, which must be
        // themed.
        val gallery = FaceRepository.find(WorldClockSettings().faceId)
        assertEquals("gallery", gallery.id)
        assertTrue(gallery.themed)
        // An analog, a digital and a scene face ship with the app.
        assertTrue(faces.any { !it.isDigital && it.scene == null && !it.themed })
        assertTrue(faces.any { it.isDigital })
        // The !! fails the test if no built-in face has a scene.
        val scene = faces.first { it.scene != null }.scene!!
        // Fields the asset leaves out take the class defaults.
        assertEquals("#000000", gallery.background)
        assertEquals("line", gallery.ticks!!.major!!.style)
        assertEquals(emptyList<FaceSpec.Sprite>(), scene.sprites)
        // An unknown id falls back to the first face.
        assertEquals(faces.first(), FaceRepository.find("no-such-face"))
    }

    @Test fun onlyIdAndNameAreRequiredButASectionNeedsItsColour() {
        val json = ConfigRepository.json
        // Only id, name and kind are given; kind "Digital" with a capital D does not count as
        // digital, as the check below shows.
        val f = json.decodeFromString(FaceSpec.serializer(), """{"id":"x","name":"X","kind":"Digital"}""")
        assertEquals(FaceSpec.Dial(), f.dial)
        assertNull(f.hands)
        // The kind match is case-sensitive.
        assertFalse(f.isDigital)
        // A cap section with no fields fails to decode, because its colour has no default.
        assertThrows(SerializationException::class.java) { json.decodeFromString(FaceSpec.serializer(), """{"id":"x","name":"X","cap":{}}""") }
    }

    @Test fun parseColorReadsRgbAndArgbElseTheFallback() {
        // Six hex digits get an opaque alpha, so #336699 becomes 0xFF336699. Eight digits are read
        // alpha first, so 80 gives about half opacity. A string with no leading #, the wrong
        // length or a non-hex digit gives the fallback, and null with no fallback given gives
        // White.
        assertEquals(Color(0xFF336699), parseColor("#336699"))
        assertEquals(Color(0x80336699), parseColor("#80336699"))
        assertEquals(Color.Red, parseColor("336699", Color.Red))
        assertEquals(Color.Red, parseColor("#33669", Color.Red))
        assertEquals(Color.Red, parseColor("#GG6699", Color.Red))
        assertEquals(Color.White, parseColor(null))
    }

    @Test fun refreshCachesCustomFacesAndAppliesTheServersFaceOnce() {
        // The route lambda reads active each time it is called, so changing it later changes what
        // the next refresh serves.
        var active = "moon"
        service.on("GET /v1/faces") {
            200 to """{"custom":[{"id":"moon","name":"Moon","author":"Robin"}],"activeFaceId":"$active"}"""
        }
        service.attach(app)
        val repo = app.configRepository
        // refresh returns a Result whose value here is 1, matching the one custom face served. It
        // also adds that face to the end of the faces list and applies the server's active face to
        // the stored config.
        assertEquals(1, runBlocking { FaceRepository.refresh() }.getOrThrow())
        assertEquals("moon", FaceRepository.faces.value.last().id)
        assertEquals("moon", runBlocking { repo.config.first() }.clocks.faceId)
        // A local pick stays while the server keeps the same face...
        runBlocking { repo.update { it.copy(clocks = it.clocks.copy(faceId = "digital")) } }
        runBlocking { FaceRepository.refresh() }.getOrThrow()
        assertEquals("digital", runBlocking { repo.config.first() }.clocks.faceId)
        // ...and a restart reads the custom face back from the cache.
        FaceRepository.init(app)
        assertEquals("Robin", FaceRepository.find("moon").madeWith)
        // Only a change in the server's active face overrides the local pick again.
        active = "gallery"
        runBlocking { FaceRepository.refresh() }.getOrThrow()
        assertEquals("gallery", runBlocking { repo.config.first() }.clocks.faceId)
    }
}
