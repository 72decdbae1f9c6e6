/*
 * Shows a live weather forecast for the configured places. WeatherMode keeps the current place
 * index, the latest Weather and an error message in remembered state. One effect moves the index
 * forward on a timer, and another fetches that place's forecast from WeatherRepository and fetches
 * it again every 15 minutes. Each new forecast cross-fades into SimpleWeather or WeatherScreen,
 * depending on the layout setting. WeatherScreen builds its view from Hero, Details, HourItem and
 * DayItem, and whether its box is wider than tall decides how they are arranged and how many items
 * appear.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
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
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import co.v23.ambientframe.data.Units
import co.v23.ambientframe.data.WeatherLayout
import co.v23.ambientframe.data.WeatherSettings
import co.v23.ambientframe.sources.DayForecast
import co.v23.ambientframe.sources.HourForecast
import co.v23.ambientframe.sources.Weather
import co.v23.ambientframe.sources.WeatherCodes
import co.v23.ambientframe.sources.WeatherRepository
import co.v23.ambientframe.theme.Ambient
import co.v23.ambientframe.theme.Label
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.Rule
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle
import co.v23.ambientframe.ui.CenterMessage
import co.v23.ambientframe.ui.rememberNow
import co.v23.ambientframe.ui.sdp
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Live forecast. Cycles through the configured places and cross-fades
 * between forecasts as they arrive.
 */
@Composable
fun WeatherMode(settings: WeatherSettings) {
    // This returns before any state or effect is created, because with an empty list the index
    // arithmetic below would divide by zero.
    if (settings.places.isEmpty()) {
        CenterMessage("No locations set", "Add a city in Settings → Weather")
        return
    }

    // The index is keyed on the places list, so a new list starts again at its first place. The
    // weather and error are not keyed, so the last forecast stays on screen until a replacement
    // arrives.
    var index by remember(settings.places) { mutableIntStateOf(0) }
    var weather by remember { mutableStateOf<Weather?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Rotate through places on a timer when there's more than one.
    LaunchedEffect(settings.places, settings.cyclePlacesSec) {
        // With one place there is nothing to rotate, so the effect simply ends.
        if (settings.places.size < 2) return@LaunchedEffect
        while (true) {
            // The period is clamped to at least ten seconds, so a setting of 3 waits 10000 ms.
            delay(settings.cyclePlacesSec.coerceAtLeast(10) * 1000L)
            index = (index + 1) % settings.places.size
        }
    }

    // When the index, units or places change, this effect restarts and cancels the old refresh
    // loop, so only one place is ever being polled.
    LaunchedEffect(index, settings.units, settings.places) {
        // The modulo keeps the lookup in range even if the index is larger than the list; for
        // example, index 3 with two places picks place 1.
        val place = settings.places[index % settings.places.size]
        while (true) {
            // A success clears any error. A failure is recorded only while no forecast exists yet,
            // so a stale forecast survives a failed refresh. Cancellation caused by the effect
            // restarting is never shown as an error.
            runCatching { WeatherRepository.get(place, settings.units) }
                .onSuccess { weather = it; error = null }
                .onFailure { if (weather == null && it !is CancellationException) error = it.message }
            // Refreshes every 15 minutes, which is 900000 ms.
            delay(15 * 60_000L)
        }
    }

    // This local copy lets the compiler smart-cast the delegated state to non-null.
    val w = weather
    if (w != null) {
        // Crossfade whenever a new forecast replaces the current one.
        AnimatedContent(
            targetState = w,
            transitionSpec = {
                fadeIn(tween(1200)) togetherWith fadeOut(tween(1200))
            },
            label = "weather",
        ) { ww ->
            if (settings.layout == WeatherLayout.SIMPLE) SimpleWeather(ww, settings) else WeatherScreen(ww)
        }
    } else if (error != null) {
        CenterMessage("Weather unavailable", error)
    } else {
        CenterMessage("Loading weather…")
    }
}

/**
 * Lays out the full forecast: a header with the place and time, the current conditions, an hourly
 * strip and a daily strip. Imperial units switch the suffixes to °F and mph; otherwise they are °C
 * and km/h.
 */
@Composable
private fun WeatherScreen(w: Weather) {
    val ambient = LocalAmbient.current
    val deg = if (w.units == Units.IMPERIAL) "°F" else "°C"
    val windUnit = if (w.units == Units.IMPERIAL) "mph" else "km/h"
    val now = rememberNow(60_000L)
    BoxWithConstraints(Modifier.fillMaxSize().background(ambient.surface).padding(horizontal = sdp(40), vertical = sdp(28))) {
        // In a landscape box, Hero and Details sit side by side with a 58/42 split and the strips
        // show 12 hours and 7 days. Otherwise the layout is stacked, with 6 hours and 5 days.
        val wide = maxWidth > maxHeight
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Only the text before the first comma is kept, so "Paris, France" shows as
                // "Paris". A name with no comma is shown whole.
                Label("${w.place.name.substringBefore(",")} — Now")
                Text(now.format(clockFmt), style = bodyStyle(13, color = ambient.grey))
            }
            // This spacer and the one after the details share the free height equally, which
            // centres the middle block vertically.
            Spacer(Modifier.weight(1f))

            if (wide) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    Box(Modifier.weight(0.58f), contentAlignment = Alignment.TopStart) { Hero(w) }
                    Details(Modifier.weight(0.42f), w, deg, windUnit)
                }
            } else {
                Hero(w)
                Spacer(Modifier.height(sdp(16)))
                Details(Modifier.fillMaxWidth(), w, deg, windUnit)
            }

            Spacer(Modifier.weight(1f))
            Label("Next hours", modifier = Modifier.padding(bottom = sdp(8)))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // take copes with shorter lists by showing whatever entries exist.
                for (h in w.hourly.take(if (wide) 12 else 6)) {
                    HourItem(h, ambient)
                }
            }
            Spacer(Modifier.height(sdp(18)))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(14))) {
                for (d in w.daily.take(if (wide) 7 else 5)) {
                    DayItem(d, Modifier.weight(1f))
                }
            }
        }
    }
}

/** The current conditions, large: the sky glyph beside the temperature. */
@Composable private fun Hero(w: Weather) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SkyGlyph(WeatherCodes.kind(w.code), w.isDay, sdp(56))
        Spacer(Modifier.width(sdp(20)))
        Text("${w.temp.roundToInt()}°", style = displayStyle(96, FontWeight.Light))
    }
}

/** Feels like, humidity, wind and, when both are known, sunrise and sunset; one ruled row each. */
@Composable private fun Details(modifier: Modifier, w: Weather, deg: String, windUnit: String) {
    Column(modifier) {
        DataRow("Feels like", "${w.feelsLike.roundToInt()}$deg")
        DataRow("Humidity", "${w.humidity}%")
        DataRow("Wind", "${w.wind.roundToInt()} $windUnit")
        if (w.sunrise != null && w.sunset != null) {
            DataRow("Sunrise / Sunset", "${w.sunrise.format(clockFmt)} / ${w.sunset.format(clockFmt)}")
        }
    }
}

/**
 * One column of the hourly strip. It shows the hour label, the sky glyph and the rounded
 * temperature.
 */
@Composable private fun HourItem(h: HourForecast, ambient: Ambient) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(h.time.format(hourFmt).lowercase(), style = bodyStyle(10, color = ambient.grey))
        Spacer(Modifier.height(sdp(4)))
        val kind = WeatherCodes.kind(h.code)
        val hour = h.time.hour
        // Day or night comes from the clock hour, not from sunrise and sunset. An 18:00 slot
        // counts as day, and a 19:00 slot counts as night.
        SkyGlyph(kind, hour in 7..18, sdp(18))
        Spacer(Modifier.height(sdp(4)))
        Text("${h.temp.roundToInt()}°", style = displayStyle(15, FontWeight.Medium))
    }
}

@Composable private fun DayItem(d: DayForecast, modifier: Modifier) {
    Column(modifier) {
        Rule()
        Spacer(Modifier.height(sdp(8)))
        Label(d.date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()), size = 10)
        Spacer(Modifier.height(sdp(6)))
        // Daily entries always use the daytime glyph.
        SkyGlyph(WeatherCodes.kind(d.code), isDay = true, size = sdp(20))
        Spacer(Modifier.height(sdp(6)))
        Text("${d.max.roundToInt()}° / ${d.min.roundToInt()}°", style = displayStyle(14, FontWeight.Medium))
    }
}

/**
 * hourFmt prints the hour and the AM/PM marker without minutes, which HourItem then lowercases.
 * clockFmt is internal so other files in the module can share it.
 */
private val hourFmt = DateTimeFormatter.ofPattern("ha")
internal val clockFmt = DateTimeFormatter.ofPattern("h:mm a")
