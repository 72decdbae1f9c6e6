/*
 * Checks ConfigSync against a FakeService that holds one remote settings copy and a version
 * counter. The routes set in init answer the version check, return the stored config, and on PUT
 * keep the body's config and raise the version. Each test attaches the fake and calls
 * ConfigSync.reset. It then either changes local settings and waits for a push, or calls poll to
 * pull a newer remote copy or to seed an empty one.
 */
package co.v23.ambientframe.sync

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.data.PhotoSettings
import co.v23.ambientframe.data.ServiceSettings
import co.v23.ambientframe.net.FakeService
import co.v23.ambientframe.net.get
import co.v23.ambientframe.net.int
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The settings copy on the service: debounced push, pull keeping device-local fields, re-seed. */
@RunWith(AndroidJUnit4::class)
class ConfigSyncTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val json = ConfigRepository.json
    private val service = FakeService()
    @Volatile private var version = 0
    /**
     * The config from the last PUT, or one set by the test. While it is null, GET /config answers
     * with a version but no config field.
     */
    private var remote: JsonElement? = null

    init {
        service.on("GET /v1/screens/me/config/version") { 200 to """{"version":$version}""" }
        service.on("GET /v1/screens/me/config") {
            200 to buildJsonObject { put("version", version); remote?.let { put("config", it) } }.toString()
        }
        service.on("PUT /v1/screens/me/config") { c ->
            remote = json.parseToJsonElement(String(c.body)).get("config")
            // Each PUT raises the version by one and returns the new value.
            200 to """{"version":${++version}}"""
        }
    }

    @After fun tearDown() = service.close()

    private fun puts() = service.calls.filter { it.route == "PUT /v1/screens/me/config" }

    @Test fun localChangesArePushedOnceAfterAQuietPeriod() {
        service.attach(app)
        ConfigSync.reset()
        // Three quick updates, 11 to 13, all within the debounce period.
        runBlocking { for (m in 11..13) app.configRepository.update { it.copy(rotateMinutes = m) } }
        val end = System.currentTimeMillis() + 8_000
        // Waits up to 8 s for the first PUT, then one more second so that a second PUT would also
        // be caught.
        while (puts().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)
        Thread.sleep(1_000)
        assertEquals(1, puts().size)
        // One push, carrying only the last value, 13.
        assertEquals(13, remote.get("rotateMinutes").int)
    }

    @Test fun aNewerRemoteIsPulledKeepingTheDeviceLocalFields() = runBlocking {
        service.attach(app, AppConfig(rotateMinutes = 10, photo = PhotoSettings(folderUris = listOf("content://local"))))
        ConfigSync.reset()
        // Version 7 with a stored remote config, so poll must fetch and apply it.
        version = 7
        remote = json.encodeToJsonElement(AppConfig.serializer(), AppConfig(
            rotateMinutes = 42,
            photo = PhotoSettings(folderUris = listOf("content://remote")),
            service = ServiceSettings("https://elsewhere.example"),
        ))
        ConfigSync.poll()
        val now = app.configRepository.config.first()
        assertEquals(42, now.rotateMinutes)
        // folderUris and the service URL stay as on this device, while rotateMinutes comes from
        // the remote copy.
        assertEquals(listOf("content://local"), now.photo.folderUris)
        assertEquals(service.url, now.service.urlOverride)
    }

    @Test fun aServerWithoutSettingsIsSeededFromThisDevice() = runBlocking {
        service.attach(app, AppConfig(rotateMinutes = 17))
        ConfigSync.reset()
        // Version 0 with no remote config: poll pushes this device's settings and never fetches
        // the config.
        ConfigSync.poll()
        assertEquals(1, puts().size)
        assertEquals(17, remote.get("rotateMinutes").int)
        assertEquals(0, service.count("GET /v1/screens/me/config"))
    }
}
