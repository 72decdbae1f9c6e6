package co.v23.ambientframe.net

import android.os.Build
import co.v23.ambientframe.App
import co.v23.ambientframe.board.BoardsDoc
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.data.DeviceAuth
import java.net.URLEncoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Client for the photo service's v1 REST API. The device registers itself on first use,
 * and a request rejected with 401 is retried once after a fresh registration.
 * Every HTTP call runs on Dispatchers.IO.
 */
object PhotoService {

    internal val json: Json = ConfigRepository.json
    private val repo get() = App.instance.configRepository
    private val registerLock = Mutex()

    /** The base URL to call: the manual override, else the default service. */
    suspend fun baseUrl(): String {
        val override = repo.config.first().service.urlOverride
        return override.ifBlank { "https://frame-service.example" }
            .trim()
            .trimEnd('/')
    }

    suspend fun isConfigured(): Boolean = baseUrl().startsWith("http")

    /**
     * The device's `{token, service_url}`: cached if it matches the current base URL,
     * revalidated if only the URL changed, else self-registered. Null if the base URL is not HTTP.
     */
    suspend fun auth(forceNew: Boolean = false): DeviceAuth? = registerLock.withLock {
        val base = baseUrl()
        if (!base.startsWith("http")) return null
        val cached = repo.auth.first()
        if (!forceNew && cached != null && cached.serviceUrl == base) return cached
        if (!forceNew && cached != null) {
            // The service URL changed: keep the cached token if the new server still accepts it.
            val probe = runCatching { send("GET", "$base/v1/me", cached.token) }
            if (probe.isSuccess) {
                return cached.copy(serviceUrl = base, mcpUrl = "$base/mcp")
                    .also { repo.saveAuth(it) }
            }
            val status = (probe.exceptionOrNull() as? ServiceException)?.status
            // Not answered: the token is kept, but calls go to the new server.
            if (status != 401 && status != 403) return cached.copy(serviceUrl = base, mcpUrl = "$base/mcp")
        }
        val body = json.encodeToString(
            RegisterBody.serializer(),
            RegisterBody(name = deviceName(), platform = platform()),
        )
        val out = send("POST", "$base/v1/devices", null, body)
        val reg = json.decodeFromString(Registration.serializer(), out)
        val auth = DeviceAuth(base, reg.accountId, reg.deviceId, reg.token, mcpUrl = reg.mcpUrl)
        repo.saveAuth(auth)
        auth
    }

    private suspend fun call(method: String, path: String, body: String? = null): String {
        val a = auth() ?: throw ServiceException(0, "not_configured", "PhotoService URL is not set")
        return try {
            send(method, a.serviceUrl + path, a.token, body)
        } catch (e: ServiceException) {
            if (e.status != 401) throw e
            val fresh = auth(forceNew = true) ?: throw e // token dropped → re-register once
            send(method, fresh.serviceUrl + path, fresh.token, body)
        }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    private fun afterParam(after: String?): String = if (after.isNullOrBlank()) "" else "&after=${enc(after)}"

    // ── read-only endpoints ───────────────────────────────────────────────
    suspend fun me(): Me = json.decodeFromString(Me.serializer(), call("GET", "/v1/me"))
    suspend fun appUpdate(): AppVersion = json.decodeFromString(AppVersion.serializer(), call("GET", "/v1/app/update"))

    suspend fun boards(): BoardsDoc = json.decodeFromString(BoardsDoc.serializer(), call("GET", "/v1/boards"))
    suspend fun faces(): FacesResponse = json.decodeFromString(FacesResponse.serializer(), call("GET", "/v1/faces"))
    suspend fun themes(): ThemesResponse = json.decodeFromString(ThemesResponse.serializer(), call("GET", "/v1/themes"))

    /** Requests a pairing code for adding another device to this account. */
    suspend fun pairingCode(): PairingCode =
        json.decodeFromString(PairingCode.serializer(), call("POST", "/v1/pairing-code"))

    /**
     * Join this device to another account with a pairing code; the stored auth takes
     * the new account, token and MCP URL.
     */
    suspend fun joinHousehold(code: String): DeviceAuth? {
        val body = json.encodeToString(CodeBody.serializer(), CodeBody(code.trim()))
        val out = call("POST", "/v1/devices/join", body)
        val reg = json.decodeFromString(Registration.serializer(), out)
        val cur = repo.auth.first()
        val updated = cur?.copy(accountId = reg.accountId, token = reg.token, mcpUrl = reg.mcpUrl)
        repo.saveAuth(updated)
        return updated
    }

    suspend fun trivia(topic: String, difficulty: String?, count: Int = 10, after: String? = null): TriviaResponse {
        val diff = difficulty?.let { "&difficulty=${enc(it)}" }.orEmpty()
        val a = afterParam(after)
        return json.decodeFromString(TriviaResponse.serializer(),
            call("GET", "/v1/trivia?category=${enc(topic)}&count=$count$diff$a"))
    }

    suspend fun riddles(count: Int = 20, after: String? = null): RiddlesResponse {
        val a = afterParam(after)
        return json.decodeFromString(RiddlesResponse.serializer(),
            call("GET", "/v1/puzzles?kind=riddle&count=$count$a"))
    }
    suspend fun scrambles(count: Int = 30, after: String? = null): ScramblesResponse {
        val a = afterParam(after)
        return json.decodeFromString(ScramblesResponse.serializer(),
            call("GET", "/v1/puzzles?kind=scramble&count=$count$a"))
    }
    suspend fun vocab(lang: String, count: Int = 25, after: String? = null): VocabResponse {
        val a = afterParam(after)
        return json.decodeFromString(VocabResponse.serializer(),
            call("GET", "/v1/vocab?lang=${enc(lang)}&count=$count$a"))
    }

    suspend fun weatherJson(lat: Double, lon: Double, imperial: Boolean): JsonElement =
        json.parseToJsonElement(call("GET", "/v1/weather?lat=$lat&lon=$lon&units=${if (imperial) "imperial" else "metric"}"))

    suspend fun geocodeJson(q: String): JsonElement =
        json.parseToJsonElement(call("GET", "/v1/geocode?q=${enc(q)}"))

    suspend fun apodJson(count: Int = 20): JsonElement =
        json.parseToJsonElement(call("GET", "/v1/apod?count=$count"))

    // ── remote-control config channel ──
    suspend fun screens(): List<ScreenInfo> =
        json.decodeFromString(ScreensResponse.serializer(), call("GET", "/v1/screens")).screens
    suspend fun renameScreen(name: String) {
        call("PUT", "/v1/screens/me", json.encodeToString(NameBody.serializer(), NameBody(name)))
    }
    suspend fun remoteConfigVersion(): Int =
        json.decodeFromString(VersionOnly.serializer(), call("GET", "/v1/screens/me/config/version")).version
    suspend fun remoteConfig(): RemoteConfig =
        json.decodeFromString(RemoteConfig.serializer(), call("GET", "/v1/screens/me/config"))
    suspend fun uploadConfig(config: JsonElement): Int {
        val body = json.encodeToString(ConfigBody.serializer(), ConfigBody(config))
        return json.decodeFromString(VersionOnly.serializer(), call("PUT", "/v1/screens/me/config", body)).version
    }
    suspend fun syncVersions(): SyncVersions =
        json.decodeFromString(SyncVersions.serializer(), call("GET", "/v1/sync"))
    suspend fun libraryVersion(): Int =
        json.decodeFromString(VersionOnly.serializer(), call("GET", "/v1/library/version")).version
    suspend fun library(): LibraryIndex =
        json.decodeFromString(LibraryIndex.serializer(), call("GET", "/v1/library"))

    /** The device's self-reported friendly name. */
    private fun deviceName(): String {
        val parts = listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.distinct()
        var name = parts.joinToString(" ") // "samsung SM-S906U" — or just one part if they match
        if (name.isNotEmpty()) name = name.replaceFirstChar { it.uppercase() } // capitalize the brand
        return name.take(40)
    }

    /**
     * A platform identifier for the server: "android-tv" when the device advertises the
     * leanback feature, otherwise "android".
     */
    private fun platform(): String =
        if (App.instance.packageManager.hasSystemFeature("android.software.leanback")) "android-tv" else "android"
}
