package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/** The device's preferences: the ids of the active face and the active theme. */
@Serializable
data class Prefs(
    val activeFaceId: String? = null,
    val activeThemeId: String? = null,
)
