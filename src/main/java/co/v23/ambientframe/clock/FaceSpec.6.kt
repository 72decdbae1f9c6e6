package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

@Serializable
data class FaceSpec(
    private val hands: Hands,
) {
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
}
