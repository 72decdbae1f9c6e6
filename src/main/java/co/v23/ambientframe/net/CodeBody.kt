/*
 * Serializable body carrying one code string under a single code property.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
internal data class CodeBody(val code: String)
