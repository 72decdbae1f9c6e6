package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

/**
 * Fields absent from serialized input take these defaults, so only id and name are required and
 * sections left out stay null.
 */
@Serializable
data class FaceSpec(
    val id: String,
    val name: String,
    /** "analog" (the default) or "digital". */
    val kind: String = "analog",
    /** Optional maker tag ("builtin" | "app" | a name). */
    val author: String? = null,
    val themed: Boolean = false,
    val background: String = "#000000",
    val textColor: String = "#FFFFFF",
    val dial: Dial = Dial(),
    val bezel: Bezel? = null,
    val ticks: Ticks? = null,
    val numerals: Numerals? = null,
    val ring24: Ring24? = null,
    val sunburst: Sunburst? = null,
    val hands: Hands? = null,
    val cap: Cap? = null,
    val glow: Glow? = null,
    val night: Night? = null,
    val digital: Digital? = null,
    /** Optional custom backdrop. */
    val backdrop: Backdrop? = null,
    /** Optional scene card. */
    val scene: Scene? = null,
) {
    /**
     * The match is exact and case-sensitive, so any other kind string, including unknown or
     * differently cased values, renders as analog.
     */
    val isDigital: Boolean get() = kind == "digital"

    /** The author's name; null when it is missing, blank, "builtin" or "app". */
    val madeWith: String? get() = author?.takeIf { it.isNotBlank() && it != "builtin" && it != "app" }
}
