/*
 * Holds one trivia question with its answer, choices and optional fun fact.
 */
package co.v23.ambientframe.sources

data class TriviaQuestion(
    val question: String,
    val answer: String,
    val choices: List<String>,
    val category: String,
    val difficulty: String,
    val funFact: String?,
)
