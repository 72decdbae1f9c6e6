package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/** Kiosk / device behaviour. */
@Serializable
data class KioskSettings(
    val launchOnBoot: Boolean = false,
    val keepScreenOn: Boolean = true,
)
