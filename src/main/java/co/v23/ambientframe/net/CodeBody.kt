package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

// --- request/response models ---

@Serializable
internal data class CodeBody(val code: String)
