/*
 * Weather display settings kept as one serializable value: places, units, place cycle time, layout
 * and simple-layout toggles.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills in any field missing from the input.
 */
@Serializable
data class WeatherSettings(
    val places: List<Place> = listOf(Place("San Francisco", 37.7749, -122.4194)),
    val units: Units = Units.IMPERIAL,
    val cyclePlacesSec: Int = 30,
    val layout: WeatherLayout = WeatherLayout.SIMPLE,
    // SIMPLE-mode toggles. Defaults: sun on, city on, H/L off.
    val simpleShowSun: Boolean = true,
    val simpleShowCity: Boolean = true,
    val simpleShowHighLow: Boolean = false,
)
