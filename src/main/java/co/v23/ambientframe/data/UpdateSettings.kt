/*
 * Serializable update options; auto defaults to true when absent from decoded data.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSettings(
    val auto: Boolean = true
)
