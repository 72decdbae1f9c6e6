/*
 * Downloads one library photo by id into a sibling .part file, which is renamed onto dest only
 * after the whole body is copied.
 */
package co.v23.ambientframe.net

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Streams one photo from the service to [dest] through a `.part` file. True on success. */
suspend fun PhotoService.downloadPhoto(id: String, dest: File): Boolean = withContext(Dispatchers.IO) {
    val a = auth() ?: return@withContext false
    val req = Request.Builder()
        .url("${a.serviceUrl}/v1/library/photos/$id")
        .header("Authorization", "Bearer ${a.token}")
        .build()
    Http.client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return@withContext false
        val tmp = File(dest.parentFile, "${dest.name}.part")
        // A missing body returns false before any .part file is created.
        resp.body?.byteStream()?.use { input -> tmp.outputStream().use { input.copyTo(it) } } ?: return@withContext false
        // The rename result is the function's return value.
        tmp.renameTo(dest)
    }
}
