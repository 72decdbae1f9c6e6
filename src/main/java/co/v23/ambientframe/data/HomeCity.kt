package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/** A home city: a name and a timezone. */
@Serializable
data class HomeCity(val name: String, val timezone: String)
