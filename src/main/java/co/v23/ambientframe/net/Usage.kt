/*
 * Serializable holder for a daily trivia count, which decodes to zero when the field is absent.
 */
package co.v23.ambientframe.net

import kotlinx.serialization.Serializable

@Serializable
data class Usage(val triviaToday: Int = 0)
