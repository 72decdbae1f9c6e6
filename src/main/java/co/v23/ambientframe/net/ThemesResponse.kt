package co.v23.ambientframe.net

import co.v23.ambientframe.theme.ThemeSpec
import kotlinx.serialization.Serializable

/**
 * Built-in theme specs, custom theme specs, and the id of the active theme.
 * [activeThemeId] may be null.
 */
@Serializable
data class ThemesResponse(
    val builtIn: List<ThemeSpec> = emptyList(),
    val custom: List<ThemeSpec> = emptyList(),
    val activeThemeId: String? = null
)
