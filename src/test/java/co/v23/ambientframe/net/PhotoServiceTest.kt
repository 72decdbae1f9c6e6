/*
 * Checks how PhotoService registers a device, keeps and reuses its token, and passes service
 * errors on to callers, using a FakeService attached to the Robolectric App. setUp gives the fake
 * a GET /v1/me answer before attaching it, so every test starts with that route served, and
 * tearDown closes the fake. The tests read the stored auth back from app.configRepository and
 * compare it with the tokens the fake recorded on its calls.
 */
package co.v23.ambientframe.net

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.ServiceSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Registration and auth against the service, and the service's error body reaching callers. */
@RunWith(AndroidJUnit4::class)
class PhotoServiceTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()

    @Before fun setUp() {
        service.on("GET /v1/me") { 200 to """{"accountId":"acc","plan":"free"}""" }
        service.attach(app)
    }

    @After fun tearDown() = service.close()

    /**
     * The tokens sent on each GET /v1/me, in call order, so last() is the one the latest retry
     * carried.
     */
    private fun meTokens() = service.calls.filter { it.route == "GET /v1/me" }.map { it.token }

    @Test fun registersItselfOnceAndReusesItsToken() = runBlocking {
        assertEquals("acc", PhotoService.me().accountId)
        PhotoService.me()
        // Two me() calls but one POST /v1/devices: the second call reuses the stored token.
        assertEquals(1, service.count("POST /v1/devices"))
        val token = app.configRepository.auth.first()!!.token
        assertEquals(listOf(token, token), meTokens())
    }

    @Test fun aRejectedTokenReRegistersOnceAndRetries() = runBlocking {
        PhotoService.me()
        // Emptying the fake's token set makes it reject the stored token, so the next me()
        // registers again and retries. That gives 2 registrations, and the retry carries the newly
        // stored token.
        service.tokens.clear()
        PhotoService.me()
        assertEquals(2, service.count("POST /v1/devices"))
        assertEquals(app.configRepository.auth.first()!!.token, meTokens().last())
        // A service that rejects the fresh token too: one more registration, then the 401 is thrown.
        service.on("POST /v1/devices") { 200 to """{"accountId":"a","deviceId":"d","token":"bad","mcpUrl":""}""" }
        service.tokens.clear()
        // The third registration hands out token "bad", which the emptied set also rejects. me()
        // registers once more and then throws with status 401 instead of looping.
        val e = assertThrows(ServiceException::class.java) { runBlocking { PhotoService.me() } }
        assertEquals(401, e.status)
        assertEquals(3, service.count("POST /v1/devices"))
    }

    @Test fun aNewServiceUrlKeepsATokenItStillAccepts() = runBlocking {
        PhotoService.me()
        val token = app.configRepository.auth.first()!!.token
        // A second fake already accepts the current token. Pointing the service URL at it must not
        // re-register, and the stored auth moves to the new URL.
        FakeService().use { other ->
            other.tokens += token
            other.on("GET /v1/me") { 200 to """{"accountId":"acc","plan":"free"}""" }
            app.configRepository.update { it.copy(service = ServiceSettings(other.url)) }
            PhotoService.me()
            assertEquals(0, other.count("POST /v1/devices"))
            assertEquals(other.url, app.configRepository.auth.first()!!.serviceUrl)
        }
    }

    @Test fun theServiceErrorBodyReachesTheCaller() {
        service.on("GET /v1/trivia") { 429 to """{"error":"quota_exceeded","message":"Daily limit reached"}""" }
        // A 429 from trivia("science", null) reaches the caller as a ServiceException carrying the
        // status, the body's error as code and its message as message.
        val e = assertThrows(ServiceException::class.java) { runBlocking { PhotoService.trivia("science", null) } }
        assertEquals(429, e.status)
        assertEquals("quota_exceeded", e.code)
        assertEquals("Daily limit reached", e.message)
    }
}
