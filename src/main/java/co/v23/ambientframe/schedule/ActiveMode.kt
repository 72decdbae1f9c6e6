package co.v23.ambientframe.schedule

import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.ScheduleRule

/** What should be on screen *right now*, and why. */
data class ActiveMode(
    val mode: DisplayMode,
    /** The schedule rule responsible, or null when the playlist decided. */
    val rule: ScheduleRule?,
)
