/*
 * Runs one NASA image search on a random results page and turns the hits into a shuffled batch of
 * large photos with title captions.
 */
package co.v23.ambientframe.sources

import co.v23.ambientframe.net.Http
import co.v23.ambientframe.net.get
import co.v23.ambientframe.net.arr
import co.v23.ambientframe.net.str
import java.net.URLEncoder

/** NASA Image & Video Library — space photography (no key). */
class NasaLibrarySource(private val query: String) : BatchedSource() {

    override suspend fun fetchBatch(width: Int, height: Int): List<ImageItem> {
        // A blank query falls back to a fixed search term, and encoding keeps spaces and symbols
        // valid in the URL.
        val q = URLEncoder.encode(query.ifBlank { "nebula" }, "UTF-8")
        val page = (1..5).random() // random page so each batch differs
        val json = Http.getJson(
            "https://images-api.nasa.gov/search?q=$q&media_type=image&page=$page")
        val items = json["collection"]["items"].arr

        // Entries without a first link href are dropped.
        return items.mapNotNull { item ->
            val thumb = item["links"][0]["href"].str ?: return@mapNotNull null
            // The year is the first four characters of date_created, so a credit reads like
            // "center, 2019", or "NASA" alone when both are absent.
            val year = item["data"][0]["date_created"].str?.take(4)
            // Swap the thumbnail rendition for the large one.
            ImageItem(
                model = thumb.replace("~thumb", "~large"),
                caption = item["data"][0]["title"].str,
                credit = listOfNotNull(
                    item["data"][0]["center"].str ?: "NASA", year
                ).joinToString(", "),
                source = "NASA Image Library",
            )
        }.shuffled()
    }
}
