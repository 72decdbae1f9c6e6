/*
 * Builds a Weather value for a place from forecast JSON, and a list of Place entries from
 * place-search JSON. Each call first asks PhotoService when it is configured, treating any thrown
 * failure as no result, then falls back to Http.getJson against Open-Meteo, and both sources are
 * read with the same field names. Only get uses the shared cache map; search fetches every time.
 */
package co.v23.ambientframe.sources

import co.v23.ambientframe.data.Place
import co.v23.ambientframe.data.Units
import co.v23.ambientframe.net.Http
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.net.get
import co.v23.ambientframe.net.arr
import co.v23.ambientframe.net.dbl
import co.v23.ambientframe.net.int
import co.v23.ambientframe.net.str
import kotlinx.serialization.json.JsonElement
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime

/** Open-Meteo forecast + place search, with a 15 min in-memory cache. */
object WeatherRepository {
    private const val TTL_MS = 15 * 60_000L
    /**
     * Entries are overwritten when refetched and never removed.
     */
    private val cache = HashMap<String, Weather>()

    suspend fun get(place: Place, units: Units): Weather {
        // Units are part of the key, so metric and imperial results for the same coordinates are
        // cached separately, e.g. "51.5,-0.1,IMPERIAL".
        val key = "${place.latitude},${place.longitude},$units"
        // An entry younger than TTL_MS is returned as is; an older one falls through and is
        // replaced at the end of this method.
        cache[key]?.let { if (System.currentTimeMillis() - it.fetchedAt < TTL_MS) return it }
        // Prefer the configured photo service; any failure falls back to Open-Meteo directly.
        val j = if (PhotoService.isConfigured())
            runCatching { PhotoService.weatherJson(place.latitude, place.longitude, units == Units.IMPERIAL) }.getOrNull()
        else null
        val j2 = j ?: run {
            val unitParams = if (units == Units.IMPERIAL)
                "&temperature_unit=fahrenheit&wind_speed_unit=mph" else "&wind_speed_unit=kmh"
            Http.getJson(
                "https://api.open-meteo.com/v1/forecast?latitude=${place.latitude}&longitude=${place.longitude}" +
                    "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,wind_speed_10m,is_day" +
                    "&hourly=temperature_2m,weather_code" +
                    "&daily=weather_code,temperature_2m_max,temperature_2m_min,sunrise,sunset" +
                    "&timezone=auto&forecast_days=7$unitParams"
            )
        }
        val cur = j2["current"]
        // Without a current time, the device clock decides which hourly entries count as upcoming.
        val curTime = cur["time"].str?.let { LocalDateTime.parse(it) } ?: LocalDateTime.now()
        val hourly = j2["hourly"]
        val hourTimes = hourly["time"].arr; val hourTemps = hourly["temperature_2m"].arr; val hourCodes = hourly["weather_code"].arr
        // The three hourly arrays are matched by index; an hour with no time or temperature is
        // dropped, and a missing code becomes 0. Only hours from the start of the current hour are
        // kept, e.g. at 14:37 the list starts at 14:00, capped at 12 entries.
        val hourlyFc = hourTimes.indices.mapNotNull { i ->
            HourForecast(
                LocalDateTime.parse(hourTimes[i].str ?: return@mapNotNull null),
                hourTemps.getOrNull(i)?.dbl ?: return@mapNotNull null,
                hourCodes.getOrNull(i)?.int ?: 0
            )
        }.filter { !it.time.isBefore(curTime.withMinute(0)) }.take(12)

        val daily = j2["daily"]
        val dayTimes = daily["time"].arr
        // Days are matched by index like the hours, but a day is dropped when its time, max or min
        // is missing, and no cap is applied.
        val daysFc = dayTimes.indices.mapNotNull { i ->
            DayForecast(
                LocalDate.parse(dayTimes[i].str ?: return@mapNotNull null),
                daily["weather_code"][i].int ?: 0,
                daily["temperature_2m_max"][i].dbl ?: return@mapNotNull null,
                daily["temperature_2m_min"][i].dbl ?: return@mapNotNull null
            )
        }

        // Temperatures and wind hold whatever units were requested, so IMPERIAL puts Fahrenheit and
        // mph here. Missing current values become 0, and a missing is_day counts as day.
        val w = Weather(
            place = place,
            temp = cur["temperature_2m"].dbl ?: 0.0,
            feelsLike = cur["apparent_temperature"].dbl ?: 0.0,
            humidity = cur["relative_humidity_2m"].int ?: 0,
            wind = cur["wind_speed_10m"].dbl ?: 0.0,
            code = cur["weather_code"].int ?: 0,
            isDay = (cur["is_day"].int ?: 1) == 1,
            sunrise = daily["sunrise"][0].str?.let { LocalDateTime.parse(it) },
            sunset = daily["sunset"][0].str?.let { LocalDateTime.parse(it) },
            hourly = hourlyFc, daily = daysFc,
            units = units
        )
        cache[key] = w
        return w
    }

    suspend fun search(query: String): List<Place> {
        // The encoded form is used only in the fallback URL; PhotoService gets the raw query.
        val q = URLEncoder.encode(query, "UTF-8")
        val j = if (PhotoService.isConfigured())
            runCatching { PhotoService.geocodeJson(query) }.getOrNull()
        else null
        val j2 = j ?: Http.getJson(
            "https://geocoding-api.open-meteo.com/v1/search?name=$q&count=8&language=en&format=json"
        )
        // The label joins name, region and country, skipping nulls and repeats, so "Singapore",
        // "Singapore", "Singapore" becomes "Singapore". A result without latitude or longitude is
        // skipped, and a missing timezone becomes "auto".
        return j2["results"].arr.mapNotNull { r ->
            val label = listOfNotNull(r["name"].str, r["admin1"].str, r["country"].str)
                .distinct().joinToString(", ")
            Place(
                label,
                r["latitude"].dbl ?: return@mapNotNull null,
                r["longitude"].dbl ?: return@mapNotNull null,
                r["timezone"].str ?: "auto"
            )
        }
    }
}
