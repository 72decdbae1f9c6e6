package co.v23.ambientframe.ui.modes

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

import co.v23.ambientframe.sources.ImageItem
import co.v23.ambientframe.sources.ImageSource

import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale

import kotlinx.coroutines.delay

/** One photo with its bitmap and [id]. */
internal data class Frame(val item: ImageItem, val bitmap: ImageBitmap, val id: Long)

/**
 * The slideshow loop, until cancelled: takes the next item from [source] at the screen size
 * [width]×[height], loads it into a bitmap through the app's image loader, publishes it to [frame]
 * and waits [intervalSec]. [noItems] is set while the source has nothing to give, and [loading]
 * is cleared once the first frame shows or the source turns out empty. A photo that fails to load,
 * or comes out smaller than [minFraction] of the screen on both sides, is skipped.
 */
internal suspend fun loadFrames(
    source: ImageSource,
    width: Int,
    height: Int,
    context: Context,
    minFraction: Float,
    intervalSec: Int,
    frame: MutableState<Frame?>,
    noItems: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    var id = 0L
    while (true) {
        val item = source.next(width, height)
        if (item == null) {
            // The current frame, if any, stays up; the source is asked again after one interval.
            noItems.value = true
            loading.value = false
            delay(intervalSec * 1000L)
            continue
        }
        noItems.value = false
        val request = ImageRequest.Builder(context)
            .data(item.model)
            .size(width, height)
            .scale(Scale.FILL)
            .allowHardware(false)
            .build()
        val bitmap = (context.imageLoader.execute(request) as? SuccessResult)?.drawable?.toBitmap()
        if (bitmap == null || (bitmap.width < width * minFraction && bitmap.height < height * minFraction)) {
            // A short pause keeps a source of broken links from spinning.
            delay(2000)
            continue
        }
        frame.value = Frame(item, bitmap.asImageBitmap(), id++)
        loading.value = false
        delay(intervalSec * 1000L)
    }
}
