/*
 * Serializable account record where only accountId and plan are required; other fields take their
 * defaults when missing from decoded input.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val accountId: String,
    val plan: String,
    val features: Features = Features(),
    val usage: Usage = Usage(),
    val prefs: Prefs = Prefs(),
    val screens: Int = 1,
    val mcpUrl: String = "",
)
