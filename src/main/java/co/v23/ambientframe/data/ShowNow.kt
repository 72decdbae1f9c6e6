/*
 * Serializable request to show a display mode until an epoch-millisecond time, with an optional
 * board id.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
data class ShowNow(
    val mode: DisplayMode,
    val untilEpochMs: Long,
    val boardId: String? = null
)
