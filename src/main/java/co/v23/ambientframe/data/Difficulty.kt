/*
 * Serializable set of four difficulty values, each encoded by its constant name.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

@Serializable
enum class Difficulty { ANY, EASY, MEDIUM, HARD }
