package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

/**
 * Decoding requires numerals, night and hands; a missing schemaVersion reads as 1.
 */
@Serializable
data class FaceSpec(
    val schemaVersion: Int = 1,
    val numerals: Numerals,
    val night: Night,
    val hands: Hands,
) {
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
}
