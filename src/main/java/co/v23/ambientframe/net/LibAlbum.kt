/*
 * Serializable value pairing an id string with a name string.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable data class LibAlbum(val id: String, val name: String)
