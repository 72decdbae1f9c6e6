/*
 * Uploads a JPEG thumbnail for a photo id with an authenticated PUT, and returns silently when
 * there are no credentials.
 */
package co.v23.ambientframe.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads a JPEG thumbnail for photo [id]. */
suspend fun PhotoService.uploadThumb(id: String, jpeg: ByteArray): Unit = withContext(Dispatchers.IO) {
    // Without credentials no request is sent, and nothing signals it to the caller.
    val a = auth() ?: return@withContext
    val req = Request.Builder()
        .url("${a.serviceUrl}/v1/library/photos/$id/thumb")
        .header("Authorization", "Bearer ${a.token}")
        .put(jpeg.toRequestBody("image/jpeg".toMediaType())).build()
    Http.client.newCall(req).execute().use { resp ->
        // A 404 is tolerated; any other failure throws.
        if (!resp.isSuccessful && resp.code != 404) {
            // A failure surfaces as a ServiceException with the fixed code thumb_failed; for
            // example, a 500 reply gives "Preview upload failed (500)".
            throw ServiceException(resp.code, "thumb_failed", "Preview upload failed (${resp.code})")
        }
    }
}
