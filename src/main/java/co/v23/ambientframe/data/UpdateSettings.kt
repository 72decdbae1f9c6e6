package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

// ---------- Update ----------

@Serializable
data class UpdateSettings(
    val auto: Boolean = true
)
