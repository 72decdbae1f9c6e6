/*
 * Defines the two serializable language styles, each carrying a display label.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class LanguageStyle(val label: String) {
    WORD_OF_THE_DAY("Word of the day"),
    FLASHCARDS("Flashcards"),
}
