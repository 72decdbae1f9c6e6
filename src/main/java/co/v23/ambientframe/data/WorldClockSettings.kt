package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/** Serializable configuration for the World Clock feature. */
@Serializable
data class WorldClockSettings(
    val home: HomeCity? = null,
    val zones: List<String> = listOf(
        "America/New_York", "Europe/London", "Asia/Kolkata",
        "Asia/Tokyo", "Australia/Sydney",
    ),
    val faceId: String = "gallery",
    val names: Map<String, String> = emptyMap(),
    val layout: ClockLayout = ClockLayout.LOCAL_LARGE,
    val use24h: Boolean = false,
    val showSeconds: Boolean = true,
    val lastServerFaceId: String? = null,
)
