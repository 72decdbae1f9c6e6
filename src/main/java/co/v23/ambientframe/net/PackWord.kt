package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/** One word on the wire. */
@Serializable
data class PackWord(
    val id: String,
    val word: String,
    val meaning: String,
    val example: String,
    val exampleMeaning: String,
    val reading: String? = null,
)
