/*
 * One day's forecast: an integer code plus maximum and minimum temperatures.
 */
package co.v23.ambientframe.sources

import java.time.LocalDate

data class DayForecast(val date: LocalDate, val code: Int, val max: Double, val min: Double)
