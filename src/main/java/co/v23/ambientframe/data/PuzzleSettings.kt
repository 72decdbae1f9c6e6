package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

// Which puzzle kinds may be used, plus the think and answer durations in seconds.
@Serializable
data class PuzzleSettings(
    val kinds: Set<PuzzleKind> = PuzzleKind.entries.toSet(),
    val thinkSec: Int = 25,
    val answerSec: Int = 12,
)
