package co.v23.ambientframe.content

import co.v23.ambientframe.data.PuzzleKind

/** A puzzle with its prompt, answer and optional hint and explanation. */
data class Puzzle(
    val kind: PuzzleKind,
    val prompt: String,
    val answer: String,
    val hint: String? = null,
    val explanation: String? = null,
)
