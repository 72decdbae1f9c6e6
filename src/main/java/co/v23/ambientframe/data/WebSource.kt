/*
 * Lists the selectable web photo sources, each with a display label; kotlinx serialization stores
 * each one by its constant name.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class WebSource(val label: String) {
    NASA_APOD("NASA Astronomy Picture of the Day"),
    NASA_IMAGE_LIBRARY("NASA Image Library search"),
    PICSUM("Random photography (Picsum)"),
    CUSTOM_FEED("Custom RSS / JSON feed"),
}
