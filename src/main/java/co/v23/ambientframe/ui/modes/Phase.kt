package co.v23.ambientframe.ui.modes

/** Two-phase card: the question face, then the answer face. */
internal enum class Phase { ASK, ANSWER }
