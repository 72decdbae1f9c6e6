package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

// The kinds of puzzle, each with a display label.
@Serializable
enum class PuzzleKind(val label: String) {
    /**
     * Serialized by constant name, so renaming one breaks previously serialized data.
     */
    RIDDLE("Riddles"),
    MATH("Quick maths"),
    SCRAMBLE("Word scramble"),
    SEQUENCE("Number sequences"),
}
