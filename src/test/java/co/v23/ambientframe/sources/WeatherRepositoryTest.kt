/*
 * Checks WeatherRepository.get and search against a FakeService. The first test feeds a forecast
 * with nulls and arrays of unequal length, then reads back the parsed current values, the hourly
 * and daily lists and the sunrise. It counts requests to show that the same place and units are
 * served without a second fetch, while a change of units fetches again. The second test gives the
 * fake no routes, so search and get go to the public forecast service, and it compares the metric
 * and imperial maxima.
 */
package co.v23.ambientframe.sources

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.Place
import co.v23.ambientframe.data.Units
import co.v23.ambientframe.net.FakeService
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Weather: the service's Open-Meteo document parsed and cached per units; Open-Meteo itself when the service fails. */
@RunWith(AndroidJUnit4::class)
class WeatherRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = FakeService()

    @After fun tearDown() = service.close()

    @Test fun parsesTheForecastKeepingComingHoursAndCachesPerUnits() = runBlocking {
        service.on("GET /v1/weather") {
            // The current time is 10:15. Hourly weather_code has three entries for four times, and
            // daily weather_code, sunrise and sunset have one entry for two days, so the parser
            // must handle short arrays.
            200 to """{"current":{"time":"2030-01-01T10:15","temperature_2m":3.5,"apparent_temperature":1.0,
                "relative_humidity_2m":80,"weather_code":61,"wind_speed_10m":12.0},
              "hourly":{"time":["2030-01-01T09:00","2030-01-01T10:00","2030-01-01T11:00","2030-01-01T12:00"],
                "temperature_2m":[1.0,2.0,null,4.0],"weather_code":[3,1,2]},
              "daily":{"time":["2030-01-01","2030-01-02"],"weather_code":[61],"temperature_2m_max":[5.0,6.0],
                "temperature_2m_min":[-1.0,0.0],"sunrise":["2030-01-01T08:10"],"sunset":["2030-01-01T16:00"]}}"""
        }
        service.attach(app)
        val place = Place("Testville", 10.0, 20.0)
        val w = WeatherRepository.get(place, Units.METRIC)
        assertEquals(listOf(3.5, 1.0, 12.0), listOf(w.temp, w.feelsLike, w.wind))
        assertEquals(61, w.code)
        assertTrue(w.isDay)
        // 09:00 is past, 11:00 has no temperature, 12:00 has no code (0).
        assertEquals(listOf(HourForecast(LocalDateTime.of(2030, 1, 1, 10, 0), 2.0, 1),
            HourForecast(LocalDateTime.of(2030, 1, 1, 12, 0), 4.0, 0)), w.hourly)
        // The second day has no weather_code entry, so its code is 0. Max and min come from their
        // own full arrays.
        assertEquals(DayForecast(LocalDate.of(2030, 1, 2), 0, 6.0, 0.0), w.daily[1])
        assertEquals(LocalDateTime.of(2030, 1, 1, 8, 10), w.sunrise)

        WeatherRepository.get(place, Units.METRIC)
        // The same place and units again: served without a new request.
        assertEquals(1, service.count("GET /v1/weather"))
        assertEquals(Units.IMPERIAL, WeatherRepository.get(place, Units.IMPERIAL).units)
        // Other units make a second request, and the result reports the units asked for.
        assertEquals(2, service.count("GET /v1/weather"))
    }

    @Test fun aFailingServiceFallsBackToOpenMeteoInTheUnitsAsked() = runBlocking {
        service.attach(app) // no weather or geocode route: the service answers 404
        val paris = WeatherRepository.search("Paris").first()
        assertTrue(paris.name, paris.name.startsWith("Paris"))
        val c = WeatherRepository.get(paris, Units.METRIC).daily.first()
        val f = WeatherRepository.get(paris, Units.IMPERIAL).daily.first()
        // Two separate fetches: the imperial maximum equals the metric one times 1.8 plus 32,
        // within 0.2 to allow for rounding.
        assertEquals(c.max * 1.8 + 32, f.max, 0.2)
    }
}
