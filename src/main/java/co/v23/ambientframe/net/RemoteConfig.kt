package co.v23.ambientframe.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Mirrors `{version, updatedBy, config}`. */
@Serializable
data class RemoteConfig(
    val version: Int = 0,
    val updatedBy: String = "",
    /** Arbitrary JSON blob; null when absent. */
    val config: JsonElement? = null,
)
