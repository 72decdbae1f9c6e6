package co.v23.ambientframe.sources

import co.v23.ambientframe.net.Http
import co.v23.ambientframe.net.get
import co.v23.ambientframe.net.arr
import co.v23.ambientframe.net.str

/** Lorem Picsum — Unsplash-sourced photography, no key. */
class PicsumSource : BatchedSource() {

    override suspend fun fetchBatch(width: Int, height: Int): List<ImageItem> {
        // Pages 1..29 at 30 entries each.
        val page = (1..29).random() // random page so each batch differs
        val json = Http.getJson(
            "https://picsum.photos/v2/list?page=$page&limit=30")

        // Request images at the viewport size, clamped to 320..3840.
        val w = width.coerceIn(320, 3840)
        // E.g. a 5000x200 viewport requests 3840x320.
        val h = height.coerceIn(320, 3840)
        return json.arr.mapNotNull { e ->
            val id = e["id"].str ?: return@mapNotNull null
            ImageItem(
                model = "https://picsum.photos/id/$id/$w/$h",
                caption = "Photograph",
                credit = e["author"].str,
                source = "Unsplash via Picsum",
            )
        }.shuffled()
    }
}
