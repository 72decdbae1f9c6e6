package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/** A device registration: the account id, this device's id, the device token,
 *  and the `/mcp` URL. */
@Serializable
internal data class Registration(
    val accountId: String,
    val deviceId: String,
    val token: String,
    val mcpUrl: String,
)
