package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/** A riddle with a [prompt] and its [answer]. [hint] and [explanation] are optional. */
@Serializable
data class PackRiddle(
    val id: String,
    val prompt: String,
    val answer: String,
    val hint: String = "",
    val explanation: String = "",
)
