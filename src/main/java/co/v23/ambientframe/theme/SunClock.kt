/*
 * Computes sunrise and sunset for a date and location with a closed-form solar formula, and uses
 * them to decide whether an instant is daytime. isDay calls times, which uses toInstant for its
 * results; without a location, isDay uses the clock hour instead.
 */
package co.v23.ambientframe.theme

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tiny NOAA-style sunrise/sunset calculator (no dependencies).
 * Polar days/nights resolve to "always day"/"always night".
 */
object SunClock {
    /**
     * Both instants are null exactly when one polar flag is set.
     */
    data class SunTimes(
        val sunrise: Instant?,
        val sunset: Instant?,
        val polarDay: Boolean = false,
        val polarNight: Boolean = false,
    )

    private fun rad(d: Double) = Math.PI * d / 180.0
    private fun deg(r: Double) = 180.0 * r / Math.PI

    fun times(date: LocalDate, lat: Double, lon: Double): SunTimes {
        val n = ceil(date.toEpochDay() + 2440587.5 - 2451545.0 + 0.0008)
        val jStar = n - lon / 360.0
        val m = (357.5291 + 0.98560028 * jStar).mod(360.0)
        val c = 1.9148 * sin(rad(m)) + 0.0200 * sin(rad(2 * m)) + 0.0003 * sin(rad(3 * m))
        val lambda = (m + c + 180.0 + 102.9372).mod(360.0)
        val jTransit = 2451545.0 + jStar + 0.0053 * sin(rad(m)) - 0.0069 * sin(rad(2 * lambda))
        val decl = asin(sin(rad(lambda)) * sin(rad(23.43970)))
        // Outside [-1, 1] there is no hour angle: below -1 the sun never sets, above 1 it never
        // rises.
        val cosW = (sin(rad(-0.833)) - sin(rad(lat)) * sin(decl)) / (cos(rad(lat)) * cos(decl))
        return when {
            cosW < -1.0 -> SunTimes(null, null, polarDay = true)
            cosW > 1.0 -> SunTimes(null, null, polarNight = true)
            else -> {
                // Dividing degrees by 360 gives days, so w = 90 puts sunrise and sunset six hours
                // either side of transit.
                val w = deg(acos(cosW))
                SunTimes(
                    sunrise = toInstant(jTransit - w / 360.0),
                    sunset = toInstant(jTransit + w / 360.0),
                )
            }
        }
    }

    /**
     * Example: j = 2440588.0 gives 0.5 × 86,400,000 = 43,200,000 ms, 12:00 UTC on epoch day 0.
     */
    private fun toInstant(j: Double): Instant =
        Instant.ofEpochMilli(((j - 2440587.5) * 86_400_000.0).toLong())

    /** True between sunrise and sunset at the given location. */
    fun isDay(now: Instant, zone: ZoneId, lat: Double?, lon: Double?): Boolean {
        if (lat == null || lon == null) {
            val h = now.atZone(zone).hour
            // The range is inclusive, so 07:00 through 18:59 counts as day.
            return h in 7..18 // no location known → day/night by hour
        }
        val local = now.atZone(zone).toLocalDate()
        val t = times(local, lat, lon)
        if (t.polarDay) return true
        if (t.polarNight) return false
        // Both comparisons are strict, so the exact sunrise and sunset instants count as night.
        return now.isAfter(t.sunrise) && now.isBefore(t.sunset)
    }
}
