package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/**
 * The latest published build: its version, the SHA-256 of its signing certificate
 * ([signer], colon-separated hex) and of the APK file ([sha256]); a blank one is not checked.
 */
@Serializable
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val signer: String = "",
    val sha256: String = "",
)
