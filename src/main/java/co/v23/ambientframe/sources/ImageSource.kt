package co.v23.ambientframe.sources

/**
 * A source of photos for the slideshow. Implementations return ONE image at a time; batching
 * lives in [BatchedSource], so the rotation loop never cares where a photo came from.
 */
interface ImageSource {
    /**
     * Called with the target width and height; the result may be null.
     */
    suspend fun next(width: Int, height: Int): ImageItem?
}
