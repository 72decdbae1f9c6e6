package co.v23.ambientframe.clock

import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoding fails without them; any other missing key takes its
 * default, and an absent optional section becomes null.
 */
@Serializable
data class FaceSpec(
  private val id: String,
  private val name: String,
  private val kind: String = "analog",
  private val author: String? = null,
  private val themed: Boolean = false,

  private val background: String = "linearGradient",

  private val textColor: String = "#FFFFFF",

  private val dial: Dial = Dial(),

  private val bezel: Bezel? = null,

  private val ticks: Ticks? = null,

  private val numerals: Numerals? = null,

  private val ring24: Ring24? = null,

  private val sunburst: Sunburst? = null,

  private val hands: Hands? = null,

  private val cap: Cap? = null,

  private val glow: Glow? = null,

  private val night: Night? = null,

  private val digital: Digital? = null,

  private val backdrop: Backdrop? = null,

  private val scene: Scene? = null
)
