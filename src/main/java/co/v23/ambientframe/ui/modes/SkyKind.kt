/*
 * Names seven sky conditions, declared in order from clear to storm.
 */
package co.v23.ambientframe.ui.modes

enum class SkyKind { CLEAR, PARTLY, CLOUDY, FOG, RAIN, SNOW, STORM }
