package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming one makes saved settings fail to decode.
 */
@Serializable
enum class LocalSource {
    LIBRARY,
    ALL_DEVICE_PHOTOS,      // every photo on the device
    CHOSEN_FOLDERS,         // only photos in the selected folders
}
