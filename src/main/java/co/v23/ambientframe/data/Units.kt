/*
 * Serializable choice between metric and imperial units, encoded by constant name.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class Units { METRIC, IMPERIAL }
