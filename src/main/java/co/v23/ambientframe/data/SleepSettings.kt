/*
 * Serializable sleep options, defaulting to a dim clock at brightness 0.01.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
data class SleepSettings(
    val style: SleepStyle = SleepStyle.DIM_CLOCK,
    val brightness: Float = 0.01f
)
