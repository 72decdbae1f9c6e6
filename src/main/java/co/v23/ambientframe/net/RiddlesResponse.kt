package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/** A page of riddles. Mirrors `{items:[…], cursor}`. */
@Serializable
data class RiddlesResponse(
    val items: List<PackRiddle>,
    val cursor: String = "",
)
