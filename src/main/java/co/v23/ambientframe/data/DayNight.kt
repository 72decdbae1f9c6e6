/*
 * Serializable day/night mode options, each with a readable label, serialized by constant name.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class DayNight(val label: String) {
    FOLLOW_SUN("Follow sunrise and sunset"),
    ALWAYS_DAY("Always day"),
    ALWAYS_NIGHT("Always night"),
}
