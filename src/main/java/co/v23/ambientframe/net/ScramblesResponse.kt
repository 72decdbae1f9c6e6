package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/** A page of scrambles. Mirrors `{items:[…], cursor}`. */
@Serializable
data class ScramblesResponse(
    val items: List<PackScramble>,
    val cursor: String = "",
)
