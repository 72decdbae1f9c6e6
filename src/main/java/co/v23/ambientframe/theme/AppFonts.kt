package co.v23.ambientframe.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import co.v23.ambientframe.R

/**
 * Bundled font families, delivered as local font resources and cached by key.
 * Weight is a font-variation setting; single-weight faces are loaded as static fonts.
 */
object AppFonts {

    /**
     * Each key builds its FontFamily once; unknown keys cache the SansSerif fallback as well.
     */
    private val cache = HashMap<String, FontFamily>()

    /** A variable (or static, for single-weight display faces) FontFamily for a key. */
    fun family(key: String): FontFamily = cache.getOrPut(key) {
        // Keys and weight ranges here must agree with clampWeight, otherwise a clamped weight can
        // request a weight this family holds no Font for.
        when (key) {
            "pacifico" -> FontFamily(Font(R.font.pacifico, FontWeight.Normal))
            "permanent-marker" -> FontFamily(Font(R.font.permanent_marker, FontWeight.Normal))
            "dm-serif-display" -> FontFamily(Font(R.font.dm_serif_display, FontWeight.Normal))
            "caveat" -> variable(R.font.caveat, 400..700)
            "jetbrains-mono" -> variable(R.font.jetbrains_mono, 100..800)
            "manrope" -> variable(R.font.manrope, 200..800)
            "bricolage" -> variable(R.font.bricolage, 200..800)
            "fraunces" -> variable(R.font.fraunces)
            "archivo" -> variable(R.font.archivo)
            "inter" -> variable(R.font.inter)
            "inter-tight" -> variable(R.font.inter_tight)
            "dm-sans" -> variable(R.font.dm_sans)
            else -> FontFamily.SansSerif
        }
    }

    /**
     * One Font per 100 of weight, all from the same resource with the wght axis set to that
     * weight; 200..800 gives seven entries, 200 through 800. Range ends should be multiples of
     * 100, because step keeps the start and every hundredth value after it.
     */
    @OptIn(ExperimentalTextApi::class)
    private fun variable(resId: Int, range: IntRange = 100..900): FontFamily = FontFamily(
        range.step(100).map { w ->
            Font(
                resId, FontWeight(w),
                variationSettings = FontVariation.Settings(FontVariation.weight(w)),
            )
        },
    )

    /** Clamp a theme weight to what the font can render (static faces → 400). */
    fun clampWeight(key: String, weight: Int): Int = when (key) {
        "pacifico", "permanent-marker", "dm-serif-display" -> 400
        "caveat" -> weight.coerceIn(400, 700)
        "jetbrains-mono" -> weight.coerceIn(100, 800)
        "manrope" -> weight.coerceIn(200, 800)
        "bricolage" -> weight.coerceIn(200, 800)
        else -> weight.coerceIn(100, 900)
    }

    /** Per-typeface overrides: font key, weight and a second font key. */
    val OVERRIDES = mapOf(
        "GROTESK" to Triple("inter-tight", 800, "inter"),
        "SERIF" to Triple("fraunces", 600, "inter"),
        "ROUNDED" to Triple("manrope", 300, "manrope"),
        "MONO" to Triple("jetbrains-mono", 700, "jetbrains-mono"),
    )
}
