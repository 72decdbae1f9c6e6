/*
 * Checks ScheduleEngine.matches on day and overnight windows, and ScheduleEngine.resolve's choice
 * between an override, the rules and the playlist. Rules come from rule(), with start and end
 * given as minutes since midnight. Days run 1..7, where 5 is Friday, since at(1, ...) is a Friday.
 * resolve takes a config and a local time, plus an epoch-millisecond clock where an override is
 * involved. With no matching rule, the playlist rotates on minutes counted from the epoch.
 */
package co.v23.ambientframe.schedule

import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.ScheduleRule
import co.v23.ambientframe.data.ShowNow
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Which mode shows: override, then the first enabled matching rule, then the playlist. */
@RunWith(AndroidJUnit4::class)
class ScheduleEngineTest {
    /** 2024-03-01 is a Friday. */
    private fun at(day: Int, h: Int, m: Int = 0) = LocalDateTime.of(2024, 3, day, h, m)

    /**
     * Defaults to all seven days and enabled; start and end are minutes since midnight.
     */
    private fun rule(id: String, mode: DisplayMode, start: Int, end: Int, days: Set<Int> = (1..7).toSet(), on: Boolean = true) =
        ScheduleRule(id = id, name = id, mode = mode, startMinute = start, endMinute = end, enabled = on, days = days)

    @Test fun anOvernightWindowRunsIntoTheNextMorningOfItsDay() {
        // 22:00 to 06:00 listed for Friday only. The window belongs to the day it starts on, so
        // Friday 23:00 and Saturday 05:59 match, while 06:00 already falls outside because the end
        // is exclusive.
        val fridayNight = rule("n", DisplayMode.SLEEP, 22 * 60, 6 * 60, days = setOf(5))
        assertTrue(ScheduleEngine.matches(fridayNight, at(1, 23)))
        assertTrue(ScheduleEngine.matches(fridayNight, at(2, 5, 59))) // Saturday morning
        assertFalse(ScheduleEngine.matches(fridayNight, at(2, 6)))
        assertFalse(ScheduleEngine.matches(fridayNight, at(2, 23))) // Saturday night is not listed
        assertFalse(ScheduleEngine.matches(fridayNight, at(1, 3))) // Thursday's night is not listed
    }

    @Test fun aDayWindowHoldsOnlyOnItsDays() {
        val weekdays = rule("w", DisplayMode.TRIVIA, 9 * 60, 17 * 60, days = (1..5).toSet())
        assertTrue(ScheduleEngine.matches(weekdays, at(1, 9)))
        // The end minute is exclusive, so 17:00 is outside 09:00 to 17:00. Day 2 is a Saturday,
        // which is not in 1..5.
        assertFalse(ScheduleEngine.matches(weekdays, at(1, 17)))
        assertFalse(ScheduleEngine.matches(weekdays, at(2, 12)))
    }

    @Test fun theFirstEnabledMatchingRuleWinsAndALiveOverrideBeatsIt() {
        val now = at(1, 12)
        val config = AppConfig(schedule = listOf(
            rule("off", DisplayMode.SLEEP, 0, 0, on = false),
            rule("a", DisplayMode.TRIVIA, 11 * 60, 13 * 60),
            rule("b", DisplayMode.WEATHER, 0, 0),
        ))
        // At 12:00 the disabled "off" rule is skipped, and "a" (11:00 to 13:00) is the first
        // enabled rule that matches, so it wins over "b" after it.
        assertEquals("a", ScheduleEngine.resolve(config, now, 1_000).rule?.id)
        val live = config.copy(showNow = ShowNow(DisplayMode.BOARD, untilEpochMs = 2_000))
        // An override lasting until 2_000, checked at 1_000, beats the rules and carries no rule.
        assertEquals(ActiveMode(DisplayMode.BOARD, null), ScheduleEngine.resolve(live, now, 1_000))
        // With now equal to untilEpochMs, the override no longer counts, and rule "a" decides
        // again.
        assertEquals(DisplayMode.TRIVIA, ScheduleEngine.resolve(live, now, 2_000).mode) // expired
    }

    @Test fun thePlaylistRotatesWithPerModeMinutes() {
        val config = AppConfig(
            schedule = emptyList(),
            playlist = listOf(DisplayMode.WEATHER, DisplayMode.TRIVIA),
            rotateMinutes = 10,
            modeMinutes = mapOf(DisplayMode.TRIVIA to 5),
        )
        val epoch = LocalDateTime.of(1970, 1, 1, 0, 0)
        // WEATHER lasts 10 minutes (rotateMinutes) and TRIVIA 5 (its modeMinutes entry), giving a
        // 15-minute cycle from the epoch. Minutes 0 and 9 fall in WEATHER, 10 and 14 in TRIVIA, 15
        // starts the cycle over with WEATHER, and 25 is 25 mod 15 = 10, so TRIVIA.
        val modes = listOf(0, 9, 10, 14, 15, 25).map { ScheduleEngine.resolve(config, epoch.plusMinutes(it.toLong())) }
        assertEquals(
            listOf(DisplayMode.WEATHER, DisplayMode.WEATHER, DisplayMode.TRIVIA, DisplayMode.TRIVIA, DisplayMode.WEATHER, DisplayMode.TRIVIA),
            modes.map { it.mode },
        )
        // A mode chosen from the playlist has no rule.
        assertNull(modes.first().rule)
    }
}
