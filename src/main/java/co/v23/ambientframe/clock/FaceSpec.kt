package co.v23.ambientframe.clock

import androidx.compose.ui.graphics.Color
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

    /**
     * Decoding fails without color; the other fields fall back to their defaults.
     */
    @Serializable
    data class Bezel(
        val color: String,
        val width: Float = 0.10f,
        val rivets: Int = 0,
        val rivetColor: String = "#FFFFFF",
    )

    @Serializable
    data class Backdrop(
        val image: String,
        val nightImage: String? = null,
        val fit: String = "square",
        val scale: Float = 1.0f,
        val nightDim: Float = 0.25f,
    )

    /**
     * Every field has a default, so any may be omitted when decoding.
     */
    @Serializable
    data class Dial(
        val fill: String = "#000000",
        val stroke: String? = null,
        val strokeWidth: Float = 0f,
        val radius: Float = 0.95f
    )

    /**
     * Color has no default, so decoding fails when it is missing.
     */
    @Serializable
    data class Cap(
        val color: String,
        val size: Float = 0.05f
    )

    /**
     * Missing fields decode to these defaults: white, sans, light. By default,
     * kotlinx.serialization omits fields equal to their defaults when encoding.
     */
    @Serializable
    data class Digital(
        val color: String = "#FFFFFF",
        val font: String = "sans",
        val weight: String = "light",
    )

    /**
     * A glow color with its strength.
     */
    @Serializable
    data class Glow(
        val color: String,
        val strength: Float = 0.5f,
    )

    /** @param tail how far the hand extends behind the center */
    @Serializable
    data class Hand(
        val shape: String = "line",
        val color: String,
        val length: Float = 0.60f,
        val width: Float = 0.04f,           // hand thickness
        val tail: Float = 0.10f,
        val tip: String? = null,
        val tipSize: Float? = null,
    )

    /**
     * Hour and minute are required when decoding; an absent second hand decodes as null.
     */
    @Serializable
    data class Hands(val hour: Hand, val minute: Hand, val second: Hand? = null)

    /**
     * Only color must be present in input; other fields take their defaults.
     */
    @Serializable
    data class Numerals(
        val style: String = "arabic",
        val which: String = "all",
        val color: String,
        val size: Float = 0.15f,
        val radius: Float = 0.7f,
        val font: String = "sans",
        val weight: String = "regular",
    )

    @Serializable
    data class Night(
        val dialFill: String,
        val ink: String,
    )

    @Serializable
    data class Ring24(
        val color: String,
        val size: Float = 0.08f,
        // Orbit radius of the ring.
        val radius: Float = 0.6f,
    )

    /**
     * Only image is required here; any other field left out of the input takes the default shown.
     */
    @Serializable
    data class Scene(
        val image: String,
        // Optional night variant of the art. Null = same art all day.
        val nightImage: String? = null,
        // Darkening over the image.
        val scrim: Float = 0.25f,
        // Art behaviour, "still" by default.
        val art: String = "still",
        // Clock-layout behaviour, "fixed" by default.
        val clock: String = "fixed",
        // How long one lap of the sprites takes.
        val period: Float = 90f,
        // Objects on the orbit. Empty = the face orbits bare.
        val sprites: List<Sprite> = emptyList(),
    )

    /**
     * Decoding requires only image; absent fields take these defaults.
     */
    @Serializable
    data class Sprite(
        val image: String,
        val path: String = "across",
        val y: Float = 0.75f,            // vertical position
        val size: Float = 0.12f,
        val duration: Float = 20f,
        val every: Float = 120f,
        val `when`: String = "always",
    )

    /**
     * A missing count decodes as 48.
     */
    @Serializable
    data class Sunburst(
        val color: String,
        val count: Int = 48,
    )

    @Serializable data class Tick(
        val style: String = "line",
        // No default: a tick must name its color, so decoding fails when it is missing.
        val color: String,
        val length: Float = 0.08f,
        val width: Float = 0.02f)

    /**
     * Every field has a default, so an empty object decodes and omitted ticks come back null.
     */
    @Serializable data class Ticks(
        val outer: Float = 0.90f,
        val minor: Tick? = null,
        val major: Tick? = null)
}

fun parseColor(hex: String?, fallback: Color = Color.White): Color {
    if (hex == null || !hex.startsWith("#")) return fallback
    val raw = hex.drop(1)
    // Non-hex digits return the fallback instead of throwing.
    val value = raw.toLongOrNull(16) ?: return fallback
    // Length includes the leading '#': "#RRGGBB" gets full alpha, "#AARRGGBB" is used as is.
    return when (hex.length) {
        // For example, "#336699" becomes 0xFF336699, so the colour is fully opaque.
        7 -> Color(0xFF000000L or value)
        9 -> Color(value)
        else -> fallback
    }
}
