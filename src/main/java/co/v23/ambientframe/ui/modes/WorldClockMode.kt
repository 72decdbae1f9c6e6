/*
 * Draws a world-clock screen that shows the local time next to a set of other time zones, all
 * computed for the same instant. A clock face supplies colours, either from the ambient theme or
 * from the face's own values. A face with a scene takes its own layout path. Otherwise the screen
 * picks an equal grid, a wide hero-plus-list or a stacked hero-plus-list, based on the layout
 * setting, the city count and the aspect ratio. City display names are provided once through a
 * composition local and read by `cityName` from every layout, and `time`, `amPm` and `relative`
 * format the text in all of them.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.min
import co.v23.ambientframe.clock.ClockFaceView
import co.v23.ambientframe.clock.FaceRepository
import co.v23.ambientframe.clock.FaceSpec
import co.v23.ambientframe.clock.isNight
import co.v23.ambientframe.clock.parseColor
import co.v23.ambientframe.data.ClockLayout
import co.v23.ambientframe.data.WorldClockSettings
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.Label
import co.v23.ambientframe.theme.Rule
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle
import co.v23.ambientframe.ui.rememberNow
import co.v23.ambientframe.ui.sdp
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Built once and shared; with no explicit locale, weekday and month names follow the default
 * locale.
 */
private val dateFmt = DateTimeFormatter.ofPattern("EEEE d MMMM")

/** Display names keyed by zone id. */
private val LocalCityNames: ProvidableCompositionLocal<Map<String, String>> =
    staticCompositionLocalOf { emptyMap() }

@Composable
fun WorldClockMode(settings: WorldClockSettings) {
    // Ticks every second when seconds are shown and otherwise once a minute, and each tick
    // recomposes the whole screen.
    val now = rememberNow(if (settings.showSeconds) 1_000L else 60_000L)
    val faces by FaceRepository.faces.collectAsState()
    // Prefers the live collected list so face edits show up at once, then falls back to a direct
    // lookup by id.
    val face = faces.firstOrNull { it.id == settings.faceId } ?: FaceRepository.find(settings.faceId)
    val a = LocalAmbient.current
    // Themed faces ignore any scene, and a null scene means a plain background.
    val scene = if (face.themed) null else face.scene
    val ink = if (face.themed) {
        ClockInk(a.surface, a.fg, a.grey, a.rule)
    } else {
        // Derived tones come from the text colour: grey at 60% alpha and rules at 15%; the
        // background goes transparent when a scene is painted underneath.
        val text = parseColor(face.textColor)
        val bg = parseColor(face.background, Color.Black)
        ClockInk(
            bg = if (scene != null) Color.Transparent else bg, fg = text,
            grey = text.copy(alpha = 0.6f), rule = text.copy(alpha = 0.15f),
        )
    }
    // Called before any branching, so the same composable calls happen whether or not a scene
    // exists.
    val scenePhase = rememberScenePhase(scene)

    // Local city = home base when one is configured, else the device time zone.
    val localZoneId = runCatching { ZoneId.of(settings.home?.timezone ?: "") }
        .getOrDefault(ZoneId.systemDefault())
    // Converts the instant through the device zone, then shifts to the local zone without changing
    // the instant, so every clock below reads the same moment.
    val local: ZonedDateTime = now.atZone(ZoneId.systemDefault()).withZoneSameInstant(localZoneId)
    // Configured display names per zone id; the local zone takes the home city's name.
    val cityMap = buildMap<String, String> {
        putAll(settings.names)
        // Put after the configured names, so the home name overrides any configured name for the
        // same zone id.
        settings.home?.let { put(localZoneId.id, it.name) }
    }
    // Zone ids that fail to parse are dropped without error, and the local zone is removed so it
    // isn't listed twice.
    val others = settings.zones.mapNotNull { runCatching { ZoneId.of(it) }.getOrNull() }
        .filter { it.id != localZoneId.id }          // don't repeat the local city
        .map { local.withZoneSameInstant(it) }

    // Wraps every layout, so each `cityName` call sees this map.
    CompositionLocalProvider(LocalCityNames provides cityMap) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (scene != null) {
            // Composed first, so it sits beneath the clock content; day or night comes from the
            // local time.
            ClockSceneLayer(scene, parseColor(face.background, Color.Black), isNight(local), scenePhase)
        }
        BoxWithConstraints(
            Modifier.fillMaxSize().background(ink.bg).padding(horizontal = 40.sdp, vertical = 32.sdp),
        ) {
            // A scene face moves its hero clock with the scene.
            if (scene != null) {
                // Builds a content lambda and invokes it with this constraints scope; the return
                // skips the non-scene layouts.
                WorldClockSceneContent(scene, scenePhase, settings, local, others, face, ink)(this)
                return@BoxWithConstraints
            }
            // Dp divided by Dp gives a plain Float, so 1200 × 750 gives 1.6, which counts as wide.
            val ratio = maxWidth / maxHeight
            val cities = others.size

            // The grid shows only the other cities and needs at least two of them; with fewer, the
            // hero layouts are used even when the grid is selected.
            if (settings.layout == ClockLayout.GRID && cities >= 2) {
                // ── EQUAL: a neat uniform grid of identical mini clocks
                EqualGrid(others, local, face, settings, ink, maxWidth, maxHeight)
            } else if (ratio >= 1.25f) {
                // ── MIXED: local time leads big on the left, the rest in a calm list.
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    // The dial is capped by 40% of the width and 70% of the height, so 1000 × 600
                    // gives min(400, 420) = 400.
                    LocalHero(local, face, settings, ink, dial = minOf(this@BoxWithConstraints.maxWidth * 0.40f, this@BoxWithConstraints.maxHeight * 0.70f))
                    Spacer(Modifier.width(40.sdp))
                    // The weight gives the list all of the width the hero leaves over.
                    CityList(others, local, face, settings, ink, Modifier.weight(1f), rowDial = 90.sdp)
                }
            } else {
                // ── MIXED, narrow: local time on top, the rest below
                Column(Modifier.fillMaxSize()) {
                    // In the stacked layout, 600 × 900 gives a dial of min(300, 405) = 300.
                    LocalHero(local, face, settings, ink, dial = minOf(this@BoxWithConstraints.maxWidth * 0.5f, this@BoxWithConstraints.maxHeight * 0.45f))
                    Spacer(Modifier.height(18.sdp))
                    CityList(others, local, face, settings, ink, Modifier.fillMaxWidth(), rowDial = 72.sdp)
                }
            }
        }
    }
    }
}

/**
 * The 12-hour pattern uses `h`, so 9 o'clock shows as "9:05" with no leading zero.
 */
private fun time(t: ZonedDateTime, use24h: Boolean): String =
    t.format(DateTimeFormatter.ofPattern(if (use24h) "HH:mm" else "h:mm"))

/**
 * Returns an empty string in 24-hour mode, which leaves a trailing space where callers join it
 * after the time.
 */
private fun amPm(t: ZonedDateTime, use24h: Boolean): String =
    if (use24h) "" else if (t.hour < 12) "AM" else "PM"

/** Display name for a zone: the configured name if set, else the last segment of the zone id. */
@Composable private fun cityName(t: ZonedDateTime): String {
    val map = LocalCityNames.current
    val id = t.zone.id
    // A blank configured name counts as unset, so "America/New_York" falls back to "New York".
    return map[id]?.takeIf { it.isNotBlank() } ?: id.substringAfterLast('/').replace('_', ' ')
}

/** +7 h · Today  vs the local zone (DST-aware, includes half-hours). */
private fun relative(t: ZonedDateTime, local: ZonedDateTime): String {
    // Each side uses its own current offset, so daylight saving is reflected; for example +5:30
    // against +1:00 gives 270 minutes, shown as "+4:30".
    val mins = (t.offset.totalSeconds - local.offset.totalSeconds) / 60
    val sign = if (mins >= 0) "+" else "−"
    val m = abs(mins)
    val off = if (m % 60 == 0) "$sign${m / 60} h" else "$sign${m / 60}:%02d".format(m % 60)
    // Compares calendar dates; any non-zero difference shows the short weekday of the other city,
    // never a word like "Tomorrow".
    val days = ChronoUnit.DAYS.between(local.toLocalDate(), t.toLocalDate())
    val day = if (days == 0L) "Today" else t.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
    return "$off · $day"
}

@Composable
internal fun LocalHero(local: ZonedDateTime, face: FaceSpec, settings: WorldClockSettings,
                      ink: ClockInk, dial: Dp) {
    Column {
        // Only the hero and grid dials take the seconds setting; list rows always pass false.
        ClockFaceView(face, local, settings.showSeconds, settings.use24h, Modifier.size(dial))
        Spacer(Modifier.height(18.sdp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(cityName(local), style = displayStyle(26, color = ink.fg), maxLines = 1)
            Spacer(Modifier.width(14.sdp))
            Text("${time(local, settings.use24h)} ${amPm(local, settings.use24h)}",
                style = displayStyle(26, weight = FontWeight.Light, color = ink.fg))
        }
        // "· Here" is appended only when no home is set, which is when the local zone is the
        // device zone.
        Text("${local.format(dateFmt)}${if (settings.home != null) "" else " · Here"}",
            modifier = Modifier.padding(top = 4.sdp), style = bodyStyle(12, color = ink.grey))
    }
}

/** World-time list — one column of city rows. */
@Composable
internal fun CityList(zones: List<ZonedDateTime>, local: ZonedDateTime, face: FaceSpec,
                     settings: WorldClockSettings, ink: ClockInk, modifier: Modifier, rowDial: Dp) {
    Column(modifier) {
        Label("Elsewhere", Modifier.padding(bottom = 8.sdp), color = ink.grey)
        // Each row is topped by a rule and a final rule closes the list, so an empty list still
        // shows the label and one rule.
        zones.forEach { t ->
            Rule(color = ink.rule)
            Row(Modifier.fillMaxWidth().padding(vertical = 9.sdp), verticalAlignment = Alignment.CenterVertically) {
                ClockFaceView(face, t, false, settings.use24h, Modifier.size(rowDial))
                Spacer(Modifier.width(14.sdp))
                Column(Modifier.weight(1f)) {
                    Text(cityName(t), style = displayStyle(18, color = ink.fg), maxLines = 1)
                    Text(relative(t, local), style = bodyStyle(10, color = ink.grey))
                }
                Text(time(t, settings.use24h), style = displayStyle(21, weight = FontWeight.Medium, color = ink.fg))
                // In 12-hour mode AM/PM is a separate, smaller text after the time.
                if (!settings.use24h) Text(" ${amPm(t, false)}", style = bodyStyle(10, color = ink.grey))
            }
        }
        Rule(color = ink.rule)
    }
}

/** Uniform grid of identical mini clocks sized to fit the available space. */
@Composable
internal fun EqualGrid(zones: List<ZonedDateTime>, local: ZonedDateTime, face: FaceSpec,
                      settings: WorldClockSettings, ink: ClockInk, maxW: Dp, maxH: Dp) {
    val cities = zones.size
    // Columns are chosen so cells come out roughly square: six cities at ratio 1.6 give ceil(√9.6)
    // = 4 columns, then ceil(6 / 4) = 2 rows, clamped to between 1 and the city count.
    val cols = ceil(sqrt(cities.toDouble() * (maxW / maxH)))
        .toInt().coerceIn(1, cities)
    val rows = ceil(cities.toDouble() / cols).toInt()
    // Only 60% of the row height is offered to the dial, which leaves room for the text below it;
    // at 1200 × 750 this gives min(300, 225) = 225, so the dial is about 169.
    val cell = min(maxW / cols, maxH / rows * 0.6f)
    val dial = cell * 0.75f
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceEvenly) {
        // The last chunk can be shorter, and its clocks are spread evenly across their own row.
        zones.chunked(cols).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                row.forEach { t ->
                    Column(horizontalAlignment = Alignment.Start) {
                        ClockFaceView(face, t, settings.showSeconds, settings.use24h, Modifier.size(dial))
                        Spacer(Modifier.height(8.sdp))
                        Text(cityName(t), style = displayStyle(17, color = ink.fg), maxLines = 1)
                        Text("${time(t, settings.use24h)} ${amPm(t, settings.use24h)} · ${relative(t, local)}",
                            style = bodyStyle(10, color = ink.grey))
                    }
                }
            }
        }
    }
}
