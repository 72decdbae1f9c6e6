/*
 * Builds a new web photo source matching the user's chosen setting on each call.
 */
package co.v23.ambientframe.sources

import co.v23.ambientframe.data.WebPhotoSettings
import co.v23.ambientframe.data.WebSource

/** Maps a user's web-photo settings to a concrete [ImageSource]. */
fun webSourceFor(settings: WebPhotoSettings): ImageSource = when (settings.source) {
    WebSource.NASA_APOD -> NasaApodSource()
    // Only this branch and the custom feed pass a setting through.
    WebSource.NASA_IMAGE_LIBRARY -> NasaLibrarySource(settings.nasaQuery)
    WebSource.PICSUM -> PicsumSource()
    WebSource.CUSTOM_FEED -> CustomFeedSource(settings.feedUrl)
}
