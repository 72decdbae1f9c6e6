/*
 * Holds the app's whole configuration as one immutable value that kotlinx.serialization can
 * encode. Every field has a default, so a fresh instance is usable as it stands, and input that
 * leaves out a field still decodes with that default. Feature settings are grouped into nested
 * objects.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * Schedule times count minutes from midnight. The night rule runs from 22 * 60 = 1320 to 5 * 60 =
 * 300, so its start is later than its end. The trivia rule ships disabled, and showNow stays null
 * until an override is set.
 */
@Serializable
data class AppConfig(
    val playlist: List<DisplayMode> = listOf(
        DisplayMode.PHOTOS_LOCAL,
        DisplayMode.WORLD_CLOCK,
        DisplayMode.WEATHER,
        DisplayMode.PHOTOS_WEB,
    ),
    val rotateMinutes: Int = 10,
    /** Optional per-mode dwell overrides (minutes). */
    val modeMinutes: Map<DisplayMode, Int> = emptyMap(),
    /** Scheduling rules. */
    val schedule: List<ScheduleRule> = listOf(
        ScheduleRule(id = "sleep", name = "Night", mode = DisplayMode.SLEEP, startMinute = 22 * 60, endMinute = 5 * 60),
        ScheduleRule(id = "trivia", name = "Trivia hour", mode = DisplayMode.TRIVIA, startMinute = 20 * 60, endMinute = 21 * 60, enabled = false),
    ),
    val burnInProtection: Boolean = true,
    /** Minutes between two burn-in drifts, and the largest drift (dp) either way. */
    val burnInProtectionMin: Int = 3,
    val burnInProtectionPx: Int = 8,
    val photo: PhotoSettings = PhotoSettings(),
    /** Photos pulled from a URL. */
    val web: WebPhotoSettings = WebPhotoSettings(),
    val ai: AiSettings = AiSettings(),
    val weather: WeatherSettings = WeatherSettings(),
    val clocks: WorldClockSettings = WorldClockSettings(),
    val trivia: TriviaSettings = TriviaSettings(),
    val puzzle: PuzzleSettings = PuzzleSettings(),
    val language: LanguageSettings = LanguageSettings(),
    val sleep: SleepSettings = SleepSettings(),
    val kiosk: KioskSettings = KioskSettings(),
    val service: ServiceSettings = ServiceSettings(),
    val appearance: AppearanceSettings = AppearanceSettings(),
    /** Manual display override; null when none is active. */
    val showNow: ShowNow? = null,
    val updates: UpdateSettings = UpdateSettings(),
)
