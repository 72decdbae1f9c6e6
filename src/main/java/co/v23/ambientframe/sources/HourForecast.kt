/*
 * One hourly forecast entry: a local timestamp, temperature and integer code.
 */
package co.v23.ambientframe.sources

import java.time.LocalDateTime

data class HourForecast(val time: LocalDateTime, val temp: Double, val code: Int)
