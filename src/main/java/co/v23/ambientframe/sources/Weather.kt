/*
 * Holds one snapshot of current conditions, sun times and forecasts for a place, stamped with its
 * creation time.
 */
package co.v23.ambientframe.sources

import co.v23.ambientframe.data.Place
import co.v23.ambientframe.data.Units
import java.time.LocalDateTime

/**
 * fetchedAt defaults to epoch milliseconds at construction unless given.
 */
data class Weather(
    val place: Place,
    val temp: Double,
    val feelsLike: Double,
    val humidity: Int,
    val wind: Double,
    val code: Int,
    val isDay: Boolean,
    val sunrise: LocalDateTime?,
    val sunset: LocalDateTime?,
    val hourly: List<HourForecast>,
    val daily: List<DayForecast>,
    val units: Units,
    val fetchedAt: Long = System.currentTimeMillis(),
)
