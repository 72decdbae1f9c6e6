package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/** A word scramble entry: a [word] and its [meaning]. */
@Serializable
data class PackScramble(val id: String, val word: String, val meaning: String)
