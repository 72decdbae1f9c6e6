package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

@Serializable
class FaceSpec(
    private val sunburst: Sunburst,
) {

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

}
