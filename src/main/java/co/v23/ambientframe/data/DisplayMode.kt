/*
 * Serializable set of display modes, each paired with a label for showing to people.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class DisplayMode(val label: String) {
    /**
     * Values are serialized by constant name rather than label, so renaming a constant changes
     * stored data while editing a label does not.
     */
    PHOTOS_LOCAL("My photos"),
    PHOTOS_WEB("Internet photos"),
    AI_ART("AI art"),
    WEATHER("Weather"),
    WORLD_CLOCK("World clock"),
    TRIVIA("Trivia"),
    PUZZLE("Puzzle"),
    LANGUAGE("Language"),
    BOARD("Messages"),
    SLEEP("Sleep"),
}
