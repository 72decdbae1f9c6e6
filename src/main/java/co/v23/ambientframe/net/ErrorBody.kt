/*
 * Error payload whose error and message fields take their defaults when missing on decode.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(val error: String = "error", val message: String = "")
