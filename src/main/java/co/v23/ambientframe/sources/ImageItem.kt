package co.v23.ambientframe.sources

/** One photo ready to show. [model] is what gets loaded: a URL string, a content [android.net.Uri] or a synced file. */
data class ImageItem(
    val model: Any,
    val caption: String? = null,
    val credit: String? = null,
    val source: String? = null,
)
