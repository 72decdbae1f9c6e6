/*
 * Gives each of the sixteen settings groups a fixed display title.
 */
package co.v23.ambientframe.ui.settings

/** Top-level groups of the settings screen. */
internal enum class Section(val title: String) {
    /**
     * Declaration order sets each ordinal, and the titles are plain string literals rather than
     * localized resources.
     */
    START("Start"), PLAYLIST("Playlist"), SCHEDULE("Schedule"), APPEARANCE("Appearance"),
    PHOTOS("My photos"), WEB("Internet photos"), AI("AI art"), WEATHER("Weather"),
    CLOCKS("World clock"), TRIVIA("Trivia"), PUZZLE("Puzzle"),
    LANGUAGE("Language"), SLEEP("Sleep"), ALWAYS_ON("Always-on & TV"),
    CLAUDE("ChatGPT, Claude & screens"), ABOUT("About & updates")
}
