/*
 * Serializable wrapper object whose screens field holds the list of ScreenInfo records.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
internal data class ScreensResponse(val screens: List<ScreenInfo>)
