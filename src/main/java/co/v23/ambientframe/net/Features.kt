/*
 * Serializable feature counts and flags; fields missing from the decoded input default to zero or
 * false.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
data class Features(
    val triviaPerDay: Int = 0,
    val customFaces: Int = 0,
    val customThemes: Int = 0,
    val mcp: Boolean = false,
    val hdAiArt: Boolean = false,
    val smartAlbums: Boolean = false,
)
