/*
 * Serializable built-in and custom face lists and active face id; absent fields default to empty
 * or null.
 */
package co.v23.ambientframe.net

import co.v23.ambientframe.clock.FaceSpec
import kotlinx.serialization.Serializable

@Serializable
data class FacesResponse(
    val builtIn: List<FaceSpec> = emptyList(),
    val custom: List<FaceSpec> = emptyList(),
    val activeFaceId: String? = null,
)
