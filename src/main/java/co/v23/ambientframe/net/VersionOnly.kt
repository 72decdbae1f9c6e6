/*
 * Decodes only an integer version from serialized data, reading zero when the field is missing.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
internal data class VersionOnly(val version: Int = 0)
