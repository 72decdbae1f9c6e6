/*
 * Serializable set of sleep styles, each carrying a human-readable label.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class SleepStyle(val label: String) {
    BLACK("Black screen"),
    DIM_CLOCK("Dim clock")
}
