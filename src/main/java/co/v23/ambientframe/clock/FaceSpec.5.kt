package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

@kotlinx.serialization.Serializable
class FaceSpec private constructor(
    take: Take,
    val backdrop: String?,
    val reacts: Boolean,
    val sky: Sky,
    val digital: Digital,
    val glow: @Serializable Glow?,
) {
    /**
     * Missing fields decode to these defaults: white, sans, light. By default,
     * kotlinx.serialization omits fields equal to their defaults when encoding.
     */
    @kotlinx.serialization.Serializable
    data class Digital(
        val color: String = "#FFFFFF",
        val font: String = "sans",
        val weight: String = "light",
    )

    /**
     * A glow color with its strength.
     */
    @kotlinx.serialization.Serializable
    data class Glow(
        val color: String,
        val strength: Float = 0.5f,
    )
}
