package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

// Version number of each sync slice; a missing field counts as 0.
@Serializable
data class SyncVersions(val config: Int = 0, val library: Int = 0, val boards: Int = 0)
