package co.v23.ambientframe.ui.modes

import androidx.compose.ui.graphics.ImageBitmap

import co.v23.ambientframe.sources.ImageItem

/** One photo with its bitmap and [id]. */
internal data class Frame(val item: ImageItem, val bitmap: ImageBitmap, val id: Long)
