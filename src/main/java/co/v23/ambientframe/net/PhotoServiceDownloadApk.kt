/*
 * Fetches the service-hosted APK into a local file on the IO dispatcher, returning false when
 * credentials are missing, the reply is non-2xx or there is no body.
 */
package co.v23.ambientframe.net

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Streams the PhotoService-hosted APK to [dest]. True on success. */
suspend fun PhotoService.downloadApk(dest: File): Boolean = withContext(Dispatchers.IO) {
    val a = auth() ?: return@withContext false
    val req = Request.Builder()
        .url("${a.serviceUrl}/v1/app/apk")
        .header("Authorization", "Bearer ${a.token}")
        .build()
    // Builds a one-off client from Http.client with a five-minute read timeout for the large body,
    // leaving the shared client unchanged.
    val client = Http.client.newBuilder().readTimeout(5, TimeUnit.MINUTES).build()
    client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return@withContext false
        val input = resp.body?.byteStream() ?: return@withContext false
        input.use { inp -> dest.outputStream().use { out -> inp.copyTo(out) } }
    }
    true
}
