/*
 * Serializable usage totals of photo count and bytes; each is zero when absent.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
data class LibUsage(val photos: Int = 0, val bytes: Long = 0)
