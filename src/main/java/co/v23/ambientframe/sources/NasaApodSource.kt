package co.v23.ambientframe.sources

import co.v23.ambientframe.net.Http
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.net.get
import co.v23.ambientframe.net.getArr
import co.v23.ambientframe.net.getStr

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
        return json.getArr().mapNotNull { e ->
            if (e.get("media_type").getStr() != "image") return@mapNotNull null
            // Prefers hdurl over url, and drops entries with neither.
            val url = e.get("hdurl").getStr() ?: e.get("url").getStr() ?: return@mapNotNull null
            ImageItem(
                model = url,
                caption = e.get("title").getStr(),
                credit = listOfNotNull(e.get("copyright").getStr()?.trim()?.replace("\n", " ") ?: "NASA", e.get("date").getStr()?.take(4)).joinToString(", "),
                source = "Astronomy Picture of the Day",
            )
        }
    }
}
