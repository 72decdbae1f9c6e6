package co.v23.ambientframe.sources

import co.v23.ambientframe.net.Http
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.net.get
import co.v23.ambientframe.net.arr
import co.v23.ambientframe.net.str

/**
 * NASA Astronomy Picture of the Day, with a caption. One call fetches 20 entries, through
 * [PhotoService] when it is configured and otherwise straight from the public API. Entries that
 * are not images are skipped.
 */
class NasaApodSource : BatchedSource() {

    override suspend fun fetchBatch(width: Int, height: Int): List<ImageItem> {
        // A failing or null PhotoService call falls back to the public API; failures there are not
        // caught.
        val json = (if (PhotoService.isConfigured()) {
            runCatching { PhotoService.apodJson(20) }.getOrNull()
        } else null)
            ?: Http.getJson("https://api.nasa.gov/planetary/apod?api_key=DEMO_KEY&count=20&thumbs=true")
        return json.arr.mapNotNull { e ->
            if (e["media_type"].str != "image") return@mapNotNull null
            // Prefers hdurl over url, and drops entries with neither.
            val url = e["hdurl"].str ?: e["url"].str ?: return@mapNotNull null
            ImageItem(
                model = url,
                caption = e["title"].str,
                credit = listOfNotNull(e["copyright"].str?.trim()?.replace("\n", " ") ?: "NASA", e["date"].str?.take(4)).joinToString(", "),
                source = "Astronomy Picture of the Day",
            )
        }
    }
}
