/*
 * Serializable photo record linked to an album; only id and albumId must be present when decoding.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
data class LibPhoto(
    val id: String,
    val albumId: String,
    val contentType: String = "image/jpeg",
    val bytes: Long = 0,
    val caption: String? = null,
    val createdAt: String = ""
)
