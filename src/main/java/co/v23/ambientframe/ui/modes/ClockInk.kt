package co.v23.ambientframe.ui.modes

import androidx.compose.ui.graphics.Color

/** One inking: background, ink, muted ink, hairline. */
internal data class ClockInk(val bg: Color, val fg: Color, val grey: Color, val rule: Color)
