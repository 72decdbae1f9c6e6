/*
 * Serializable credentials for one device; only mcpKey has a default, so only it may be left out
 * when constructing or decoding.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAuth(
    val serviceUrl: String,
    val accountId: String,
    val deviceId: String,
    val token: String,
    val mcpKey: String = "",
    val mcpUrl: String,
)
