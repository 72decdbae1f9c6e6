package co.v23.ambientframe.net

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's one HTTP client, shared by the photo service, the web sources and Coil
 * ([co.v23.ambientframe.App.newImageLoader]), with plain GET helpers for the public APIs.
 */
object Http {
    /** Set by [init]; reading it earlier throws UninitializedPropertyAccessException. */
    lateinit var client: OkHttpClient
        private set

    /** Builds [client]; App.onCreate calls this before anything makes a request. */
    fun init(@Suppress("UNUSED_PARAMETER") context: Context) {
        // No OkHttp cache: Coil keeps its own disk cache of the images.
        client = OkHttpClient()
    }

    /** GETs [url] on Dispatchers.IO and returns the body; a non-2xx answer throws an IOException. */
    suspend fun getString(url: String): String = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from $url")
            resp.body?.string().orEmpty()
        }
    }

    /** GETs [url] and parses the body as JSON. */
    suspend fun getJson(url: String): JsonElement = Json.parseToJsonElement(getString(url))
}

// Tiny null-tolerant JsonElement navigation helpers.
operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)
/**
 * Out-of-range indexes give null instead of throwing.
 */
operator fun JsonElement?.get(index: Int): JsonElement? = (this as? JsonArray)?.getOrNull(index)
val JsonElement?.str: String? get() = (this as? JsonPrimitive)?.contentOrNull
val JsonElement?.dbl: Double? get() = (this as? JsonPrimitive)?.doubleOrNull
val JsonElement?.int: Int? get() = (this as? JsonPrimitive)?.intOrNull
/**
 * A missing or non-array value yields an empty list, so callers can loop without null checks.
 */
val JsonElement?.arr: List<JsonElement> get() = (this as? JsonArray) ?: emptyList()
