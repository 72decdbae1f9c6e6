/*
 * Holds a versioned list of boards for kotlinx serialization.
 */
package co.v23.ambientframe.board

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as version 0 with no boards.
 */
@Serializable
data class BoardsDoc(
    val version: Int = 0,
    val boards: List<Board> = emptyList(),
)
