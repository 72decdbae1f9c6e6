package co.v23.ambientframe.content

import androidx.compose.ui.graphics.Color
import co.v23.ambientframe.data.PuzzleKind

/**
 * A puzzle with its prompt, answer and optional hint and explanation. [time], when set, is shown
 * in the puzzle's corner in [accent] (the theme's text colour when null).
 */
data class Puzzle(
    val kind: PuzzleKind,
    val prompt: String,
    val answer: String,
    val hint: String? = null,
    val explanation: String? = null,
    val time: String? = null,
    val accent: Color? = null,
)
