package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * Shows [mode] from [startMinute] to [endMinute] (minutes since midnight) on [days]
 * (1=Mon..7=Sun). A start later than the end is an overnight window, and equal start
 * and end cover the whole day. Only an [enabled] rule applies.
 */
@Serializable
data class ScheduleRule(
    val id: String,
    val name: String,
    val mode: DisplayMode,
    val startMinute: Int,
    val endMinute: Int,
    val enabled: Boolean = true,
    val days: Set<Int> = (1..7).toSet(),
)
