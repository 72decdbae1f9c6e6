/*
 * Serializable record of one screen: id and name are required, while the other fields fall back to
 * their defaults when absent.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
data class ScreenInfo(
    val id: String,
    val name: String,
    val platform: String = "",
    val lastSeen: String = "",
    val configVersion: Int = 0,
)
