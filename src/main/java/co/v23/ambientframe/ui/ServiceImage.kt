package co.v23.ambientframe.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

/**
 * An image from the URL [src], loaded through the app's image loader (shared HTTP client, memory
 * and disk caches), scaled by [contentScale] (cropped to fill by default) and drawn at [opacity].
 */
@Composable
fun ServiceImage(
    src: String,
    modifier: Modifier = Modifier,
    opacity: Float = 1f,
    contentScale: ContentScale = ContentScale.Crop,
) {
    AsyncImage(
        model = src,
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
        alpha = opacity,
    )
}
