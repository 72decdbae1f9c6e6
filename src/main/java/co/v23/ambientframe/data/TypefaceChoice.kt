/*
 * Serializable typeface options, each enum constant paired with a label string.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class TypefaceChoice(val label: String) {
    THEME("Theme default"),
    GROTESK("Grotesk"),
    SERIF("Serif"),
    ROUNDED("Rounded"),
    MONO("Mono")
}
