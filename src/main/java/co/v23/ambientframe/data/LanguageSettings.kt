package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * Defaults apply to any field missing from stored data, so older saved settings still decode.
 */
@Serializable
data class LanguageSettings(
    val language: String = "es",                              // language code, e.g. "es"
    val style: LanguageStyle = LanguageStyle.FLASHCARDS,
    val revealAfterSec: Int = 6,                              // flashcard: seconds before the answer is revealed
    val cardSec: Int = 14,                                    // how long each card is on screen
)
