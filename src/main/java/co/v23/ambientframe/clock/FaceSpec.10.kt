package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

/**
 * A watch face described as serializable data.
 */
@Serializable
class FaceSpec {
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
