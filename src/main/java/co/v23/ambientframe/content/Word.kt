/*
 * Serializable word entry with meaning, example and its meaning; reading may be null.
 */
package co.v23.ambientframe.content

import kotlinx.serialization.Serializable

@Serializable data class Word(val word: String, val meaning: String, val example: String, val exampleMeaning: String, val reading: String? = null)
