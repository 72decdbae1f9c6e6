/*
 * Serializable pairing of a required list of PackWord items with a cursor string that has a
 * default when absent.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
data class VocabResponse(
    val items: List<PackWord>,
    val cursor: String = ""
)
