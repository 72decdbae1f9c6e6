package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

// Settings for a clock face: its dial and its cap.
@Serializable
public class FaceSpec(
    private val dial: Dial,
    private val cap: Cap
) {

    /**
     * Every field has a default, so any may be omitted when decoding.
     */
    @Serializable
    public data class Dial(
        val fill: String = "#000000",
        val stroke: String? = null,
        val strokeWidth: Float = 0f,
        val radius: Float = 0.95f
    )

    /**
     * Color has no default, so decoding fails when it is missing.
     */
    @Serializable
    public data class Cap(
        val color: String,
        val size: Float = 0.05f
    )
}
