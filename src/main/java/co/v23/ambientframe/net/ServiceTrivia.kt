package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

// A trivia item as returned by the trivia service.
@Serializable
data class ServiceTrivia(
    val id: String,
    val category: String,
    val difficulty: String,
    val question: String,
    val answer: String,
    val choices: List<String>,
    val funFact: String,
)
