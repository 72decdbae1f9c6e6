/*
 * Models a library index whose fields all have defaults when built or decoded.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, any key missing from the input takes its default value.
 */
@Serializable
data class LibraryIndex(
    val version: Int = 0,
    val albums: List<LibAlbum> = emptyList(),
    val photos: List<LibPhoto> = emptyList(),
    val usage: LibUsage = LibUsage(),
    val limits: LibLimits = LibLimits(),
)
