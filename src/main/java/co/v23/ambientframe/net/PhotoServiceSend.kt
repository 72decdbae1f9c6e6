package co.v23.ambientframe.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP call to the given [url]. A non-null [token] is sent as `Authorization`;
 * pass null to leave the request anonymous.
 * A null [body] becomes `{}` for POST/PUT. On non-2xx the service's error body is
 * surfaced as a [ServiceException].
 */
internal suspend fun PhotoService.send(method: String, url: String, token: String?, body: String? = null): String =
    withContext(Dispatchers.IO) {
    val payload = body ?: if (method == "POST" || method == "PUT") "{}" else null
    val reqBody = payload?.toRequestBody("application/json".toMediaType())
    val req = Request.Builder()
        .url(url)
        .method(method, reqBody)
        .header("Accept", "application/json")
        .apply { if (token != null) header("Authorization", "Bearer $token") }
        .build()
    Http.client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            val err = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
            throw ServiceException(
                resp.code,
                err?.error ?: "http_${resp.code}",
                err?.message?.ifBlank { null } ?: "PhotoService returned ${resp.code}",
            )
        }
        text
    }
}
