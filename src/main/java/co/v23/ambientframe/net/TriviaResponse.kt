/*
 * Serializable payload carrying trivia questions, today's remaining count, and a cursor.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/**
 * Absent remainingToday or cursor fields decode to their defaults.
 */
@Serializable
data class TriviaResponse(
    val questions: List<ServiceTrivia>,
    val remainingToday: Int = 0,
    val cursor: String = ""
)
