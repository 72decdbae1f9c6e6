/*
 * Serializable settings holding a list of image prompts, a style string, an interval and three
 * display flags, with defaults so stored data missing fields still decodes.
 */
package co.v23.ambientframe.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so AiSettings() gives the five sample prompts, an interval of 45 and
 * all three flags set to true.
 */
@Serializable
data class AiSettings(
    val prompts: List<String> = listOf(
        "misty mountain lake at sunrise, cinematic light",
        "cozy reading nook with rain on the window, watercolor",
        "bioluminescent forest at night, fantasy art",
        "minimalist japanese garden in autumn, soft light",
        "futuristic city skyline at dusk, synthwave colors",
    ),
    val style: String = "highly detailed, 4k wallpaper",
    val intervalSec: Int = 45,
    val showPrompt: Boolean = true,
    val captionAutoHide: Boolean = true,
    val showClock: Boolean = true,
)
