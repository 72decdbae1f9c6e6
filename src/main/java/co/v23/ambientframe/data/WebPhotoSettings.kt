/*
 * Holds the web photo display choices as one serializable value; every field has a default, so
 * decoding fills in any absent key.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
data class WebPhotoSettings(
    val source: WebSource = WebSource.NASA_APOD,
    val nasaQuery: String = "nebula",
    val feedUrl: String = "",
    val intervalSec: Int = 30,
    val showCaption: Boolean = true,
    val captionAutoHide: Boolean = true,
    val showClock: Boolean = true,
)
