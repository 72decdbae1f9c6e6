/*
 * Serializable body carrying a single name field, visible only within this module.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
internal data class NameBody(val name: String)
