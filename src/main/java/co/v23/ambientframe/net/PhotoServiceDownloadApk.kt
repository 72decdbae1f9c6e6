package co.v23.ambientframe.net

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Request

/** Streams the PhotoService-hosted APK to [dest]. True on success. */
suspend fun PhotoService.downloadApk(dest: File): Boolean {
    val a = auth() ?: return false
    val req = Request.Builder()
        .url("${a.serviceUrl}/v1/app/apk")
        .header("Authorization", "Bearer ${a.token}")
        .build()
    val client = Http.client.newBuilder().readTimeout(5, TimeUnit.MINUTES).build()
    client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return false
        val input = resp.body?.byteStream() ?: return false
        input.use { inp -> dest.outputStream().use { out -> inp.copyTo(out) } }
    }
    return true
}
