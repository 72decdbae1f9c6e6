/*
 * Serializable weather layout choice, each constant carrying a label string.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class WeatherLayout(val label: String) { DETAILED("Detailed"), SIMPLE("Simple") }
