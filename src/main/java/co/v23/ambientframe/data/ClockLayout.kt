package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * Clock composition.
 *
 *  - [LOCAL_LARGE]: the local time renders large, other clocks small.
 *  - [GRID]: every clock is the same size.
 */
@Serializable
enum class ClockLayout(val label: String) {
    /**
     * Serialized by constant name, so renaming breaks stored settings; labels may change.
     */
    LOCAL_LARGE("Local time large, others small"),
    GRID("All the same size"),
}
