package co.v23.ambientframe.sources

import android.net.Uri
import co.v23.ambientframe.net.Http
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pull images from a user-supplied URL. Accepts either JSON, from which every
 * string that looks like an image URL is collected, or XML/RSS, whose
 * url/src/href attributes pointing at pictures are collected.
 */
class CustomFeedSource(private val feedUrl: String) : BatchedSource() {
    override suspend fun fetchBatch(width: Int, height: Int): List<ImageItem> {
        // A blank URL yields an empty batch without any request.
        if (feedUrl.isBlank()) return emptyList()
        val body = Http.getString(feedUrl)
        // The format is guessed from the first non-blank character; anything that isn't JSON is
        // scanned as XML text.
        val urls = if (body.trimStart().startsWith("{") || body.trimStart().startsWith("[")) {
            // The set drops duplicate URLs but keeps first-seen order.
            buildSet {
                collectJsonImages(Json.parseToJsonElement(body.trimStart()), this)
            }.toList()
        } else {
            // Attribute values escape '&' as "&amp;", so query strings need unescaping. This
            // pattern accepts jpg, jpeg, png and webp, but not gif.
            IMAGE_IN_XML.findAll(body).map { it.groupValues[1].replace("&amp;", "&") }.distinct().toList()
        }
        return urls.map { ImageItem(it, source = Uri.parse(feedUrl).host) }
    }

    /** Recursively harvest any string that looks like an image URL. */
    private fun collectJsonImages(e: JsonElement, out: MutableSet<String>) {
        when (e) {
            is JsonObject -> e.values.forEach { collectJsonImages(it, out) }
            is JsonArray -> e.forEach { collectJsonImages(it, out) }
            is JsonPrimitive -> if (e.isString && IMAGE_URL.matches(e.content)) out.add(e.content)
        }
    }

    companion object {
        /**
         * The whole string must be a single URL ending in an image extension, optionally followed
         * by a query.
         */
        private val IMAGE_URL = Regex("(?i)^https?://\\S+\\.(jpe?g|png|webp|gif)(\\?\\S*)?$")
        private val IMAGE_IN_XML = Regex("(?i)(?:url|src|href)\\s*=\\s*[\"'](https?://[^\"']+?\\.(?:jpe?g|png|webp)(?:\\?[^\"']*)?)[\"']")
    }
}
