/*
 * Holds a required name and platform string for kotlinx serialization.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
internal data class RegisterBody(val name: String, val platform: String)
