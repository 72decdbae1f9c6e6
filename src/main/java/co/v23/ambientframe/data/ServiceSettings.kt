package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/** The photo service to use: a blank [urlOverride] means the default service. */
@Serializable
data class ServiceSettings(
    val urlOverride: String = "",
)
