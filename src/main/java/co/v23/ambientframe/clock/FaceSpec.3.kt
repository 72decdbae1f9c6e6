package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

/**
 * Every section defaults to null or empty, so decoding accepts JSON that omits any of them.
 */
@Serializable
data class FaceSpec(
    val canvas: Canvas? = null,
    val backdrop: Backdrop? = null,
    val background: Background? = null,
    val bezel: Bezel? = null,
    val hands: Hands? = null,
    val dial: Dial? = null,
    val seconds: Seconds? = null,
    val dropShadow: DropShadow? = null,
    val center: Center? = null,
    val complications: List<Complication> = emptyList(),
) {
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
}
