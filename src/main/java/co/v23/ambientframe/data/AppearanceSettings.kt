package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * Everything visual.
 */
@Serializable
data class AppearanceSettings(
    val themeId: String = "gallery",
    val dayNight: DayNight = DayNight.FOLLOW_SUN,
    val typeface: TypefaceChoice = TypefaceChoice.THEME,
    val largeText: Boolean = false,
    val themeSettings: Boolean = true,
    val lastServerThemeId: String? = null,
)
