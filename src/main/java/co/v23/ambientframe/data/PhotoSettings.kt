/*
 * Holds photo-source and display settings as one immutable value, with a default for every field.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats fields that have defaults as optional, so decoding input that lacks
 * any field uses its default.
 */
@Serializable
data class PhotoSettings(
    val source: LocalSource = LocalSource.LIBRARY,
    val libraryAlbums: List<String> = emptyList(),
    val folderUris: List<String> = emptyList(),
    val intervalSec: Int = 20,
    val shuffle: Boolean = true,
    val kenBurns: Boolean = true,
    val fillScreen: Boolean = true,
    val showClock: Boolean = true,
)
