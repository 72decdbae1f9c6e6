/*
 * Serializable photo count and byte total, each defaulting to zero when missing from decoded JSON.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable data class LibLimits(val photos: Int = 0, val bytes: Long = 0)
