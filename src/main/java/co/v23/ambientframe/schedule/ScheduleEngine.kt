package co.v23.ambientframe.schedule

import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.ScheduleRule
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Pure resolution of the ambient schedule. No Android dependencies so it can be
 * exercised with synthetic dates.
 *
 * Resolution order:
 *  1. a live "show now" override,
 *  2. the first enabled clock schedule rule matching now,
 *  3. otherwise the playlist rotation, weighted by per-type dwell minutes and
 *     advancing deterministically with the wall clock.
 */
object ScheduleEngine {

    fun resolve(config: AppConfig, now: LocalDateTime, nowEpochMs: Long = now
        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()): ActiveMode {
        config.showNow?.let {
            // An override counts only while its end time is still in the future; an expired one
            // falls through to the schedule.
            if (it.untilEpochMs > nowEpochMs) return ActiveMode(it.mode, rule = null)
        }

        // List order is priority: the first enabled matching rule wins, even if later rules also
        // match.
        config.schedule.firstOrNull { it.enabled && matches(it, now) }?.let {
            return ActiveMode(it.mode, rule = it)
        }

        // Every length is at least 1 and the empty playlist is replaced, so cycleMinutes is never
        // zero for the mod below.
        val playlist = config.playlist.ifEmpty { listOf(DisplayMode.WORLD_CLOCK) }
        val lengths = playlist.map { minutesFor(config, it) }
        val cycleMinutes = lengths.sum().toLong()
        // Minutes since the epoch, so the rotation position follows the wall clock.
        val elapsed = now.toLocalDate().toEpochDay() * 24 * 60 +
            now.hour * 60L + now.minute
        // Example: lengths [5, 10] give a 15-minute cycle, and elapsed 1000 gives offset 10. That
        // skips the first 5 minutes and lands on the second mode.
        var offset = elapsed.mod(cycleMinutes)
        for ((i, mode) in playlist.withIndex()) {
            if (offset < lengths[i]) return ActiveMode(mode, rule = null)
            offset -= lengths[i]
        }
        // Unreachable with a non-empty playlist, but fall back safely.
        return ActiveMode(playlist.last(), rule = null)
    }

    /** Dwell minutes for a mode, honouring per-type overrides. */
    fun minutesFor(config: AppConfig, mode: DisplayMode): Int =
        (config.modeMinutes[mode] ?: config.rotateMinutes).coerceIn(1, 24 * 60)

    /** True when the rule is active at this moment (handles overnight ranges). */
    fun matches(rule: ScheduleRule, now: LocalDateTime): Boolean {
        val dow = now.dayOfWeek.value // 1=Mon..7=Sun
        // The early-morning part of an overnight window belongs to the day it started. A Friday
        // 22:00–06:00 rule is still active at Saturday 03:00.
        val prevDow = if (dow == 1) 7 else dow - 1
        val minute = now.hour * 60 + now.minute
        // Out-of-range minutes wrap: 1500 becomes 60, and -60 becomes 1380.
        val start = rule.startMinute.mod(24 * 60)
        val end = rule.endMinute.mod(24 * 60)
        return when {
            // Equal start and end means the rule covers the whole of each listed day.
            start == end -> rule.days.contains(dow)          // whole-day rule
            start < end ->                                    // same-day window
                dow in rule.days && minute in start until end
            else ->                                           // overnight window
                (dow in rule.days && minute >= start) ||
                    (prevDow in rule.days && minute < end)
        }
    }

    /** Formats minutes since midnight as a 24-hour or 12-hour clock time. */
    fun formatMinute(minute: Int, use24h: Boolean = false): String {
        val h = minute / 60
        val m = minute % 60
        // In 12-hour form, hour 0 shows as 12 AM and hour 13 as 1 PM.
        return if (use24h) "%02d:%02d".format(h, m)
        else "%d:%02d %s".format(((h % 12).let { if (it == 0) 12 else it }), m,
            if (h < 12) "AM" else "PM")
    }
}
