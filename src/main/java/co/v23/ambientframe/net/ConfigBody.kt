/*
 * Wraps any JSON value under a config key without parsing its structure.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class ConfigBody(val config: JsonElement)
