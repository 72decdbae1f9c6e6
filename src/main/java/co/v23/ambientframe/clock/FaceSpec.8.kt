package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

/**
 * Scene and engine have no defaults, so decoding a face that lacks either one fails.
 */
@Serializable
data class FaceSpec(
    val id: String = "",
    val title: String = "",
    val scene: Scene,
    val engine: Engine,
) {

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

}
