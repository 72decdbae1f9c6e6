package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/** A pairing code with its expiry and the upload and MCP endpoints it belongs to. */
@Serializable
data class PairingCode(
    val code: String,
    val expiresAt: String,
    val uploadUrl: String,
    val mcpUrl: String,
)
