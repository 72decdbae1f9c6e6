package co.v23.ambientframe.sources

import co.v23.ambientframe.ui.modes.SkyKind

/** WMO weather interpretation codes, as Open-Meteo (and the photo service) report them. */
object WeatherCodes {
    /**
     * The sky glyph for a code: 0-1 clear, 2 partly cloudy, 45/48 fog, drizzle, rain and showers
     * as rain, snow and snow showers as snow, 95-99 thunderstorm. 3 (overcast) and any code not
     * listed draw as cloudy.
     */
    fun kind(code: Int): SkyKind = when (code) {
        0, 1 -> SkyKind.CLEAR
        2 -> SkyKind.PARTLY
        45, 48 -> SkyKind.FOG
        in 51..67, in 80..82 -> SkyKind.RAIN
        in 71..77, 85, 86 -> SkyKind.SNOW
        in 95..99 -> SkyKind.STORM
        else -> SkyKind.CLOUDY
    }
}
