package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

// A named location. `timezone` defaults to "auto".
@Serializable
data class Place(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val timezone: String = "auto",
)
