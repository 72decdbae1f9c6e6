/*
 * Serializable trivia options whose defaults fill in any field absent from decoded data.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
data class TriviaSettings(
    val topic: String = "General knowledge",
    val difficulty: Difficulty = Difficulty.ANY,
    val questionSec: Int = 20,
    val answerSec: Int = 15
)
