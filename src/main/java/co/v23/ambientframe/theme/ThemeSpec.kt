package co.v23.ambientframe.theme

import kotlinx.serialization.Serializable

/**
 * A theme, as data: display font (+ weight/tracking), body font, a day and a night
 * [Palette], and an optional [Backdrop]. Only `id`, `name`, `day` and `night` are
 * required; everything else has a default.
 */
@Serializable
data class ThemeSpec(
    val id: String,
    val name: String,
    val mood: String? = null,
    /**
     * Who/what made the theme, or "builtin"/"app" for bundled ones.
     */
    val author: String? = null,
    val display: Display = Display(),
    val body: Body = Body(),
    val day: Palette,
    val night: Palette,
    /**
     * Optional photo backdrop painted behind the palette. `null` = none.
     */
    val backdrop: Backdrop? = null,
) {
    /**
     * The displayed authorship: null for blank authors and the bundled themes
     * ("builtin"/"app"), otherwise the author's name.
     */
    val madeWith: String?
        get() = author?.takeIf { it.isNotBlank() && it != "builtin" && it != "app" }

    /**
     * Display typography. A spec that leaves out `display`, or any of its fields, decodes to these
     * defaults, so a minimal theme still gets inter-tight at weight 800 with -0.04 tracking. The
     * negative tracking tightens letter spacing.
     */
    @Serializable
    data class Display(
        val font: String = "inter-tight",
        val weight: Int = 800,
        val tracking: Float = -0.04f,
    )

    /**
     * Body text has only a font name, with no weight or tracking of its own. An absent `body`
     * decodes to "inter".
     */
    @Serializable
    data class Body(val font: String = "inter")

    /**
     * The palette colors: surfaces and ink.
     */
    @Serializable
    data class Palette(
        val bg: String, // page
        val fg: String, // body ink
        val grey: String, // secondary text
        val rule: String, // hairlines
        val accent: String,
    )

    /**
     * A photo backdrop: one image for day and an optional one for night, an [opacity],
     * and a [scrim] amount.
     */
    @Serializable
    data class Backdrop(
        val day: String,
        val night: String? = null,
        val opacity: Float = 1f,
        val scrim: Float = 0.35f,
    )
}
