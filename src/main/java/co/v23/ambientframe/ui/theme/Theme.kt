/*
 * Turns an Ambient value into a matching Compose Material 3 theme. colorSchemeFor picks the dark
 * or light builder from a.night and fills every role it sets from bg, fg, accent, grey and rule,
 * with layered surfaces blended from bg toward fg. typographyFor keeps the default Material 3 type
 * scale and swaps in the ambient's font families. AmbientTheme builds both from one ambient and
 * also publishes that ambient through LocalAmbient, so content reading either one sees consistent
 * values.
 */
package co.v23.ambientframe.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.em
import co.v23.ambientframe.theme.Ambient
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.ThemeRepository

/** A blend of bg→fg, on a chosen fraction. */
private fun tint(a: Ambient, f: Float): Color = lerp(a.bg, a.fg, f)

/** Expand an [Ambient] into a full Material 3 [ColorScheme]. */
fun colorSchemeFor(a: Ambient): ColorScheme = if (a.night) {
    // In the night branch a tint fraction of 0 is pure bg and 1 is pure fg. The surface containers
    // therefore step 0, 0.03, 0.05, 0.07 and 0.10 toward fg, so each higher level contrasts more
    // with the background. Night fractions run slightly larger than the light branch's, for
    // example 0.12 against 0.10 for the containers.
    darkColorScheme(
        primary = a.fg,
        onPrimary = a.bg,
        primaryContainer = tint(a, 0.12f),
        onPrimaryContainer = a.fg,

        secondary = a.accent,
        onSecondary = a.bg,
        secondaryContainer = tint(a, 0.12f),
        onSecondaryContainer = a.fg,
        tertiary = a.accent,
        onTertiary = a.bg,

        background = a.bg,
        onBackground = a.fg,
        surface = a.bg,
        onSurface = a.fg,
        surfaceVariant = tint(a, 0.06f),
        onSurfaceVariant = a.grey,
        inverseSurface = a.fg,
        inverseOnSurface = a.bg,

        outline = a.fg,
        outlineVariant = a.rule,

        surfaceContainerLowest = a.bg,
        surfaceContainerLow = tint(a, 0.03f),
        surfaceContainer = tint(a, 0.05f),
        surfaceContainerHigh = tint(a, 0.07f),
        surfaceContainerHighest = tint(a, 0.10f),
    )
} else {
    // The light branch sets the same roles as the night branch with smaller blends, stepping 0,
    // 0.02, 0.04, 0.06 and 0.09. Primary and outline are fg in both branches.
    lightColorScheme(
        primary = a.fg,
        onPrimary = a.bg,
        primaryContainer = tint(a, 0.10f),
        onPrimaryContainer = a.fg,

        secondary = a.accent,
        onSecondary = a.bg,
        secondaryContainer = tint(a, 0.10f),
        onSecondaryContainer = a.fg,
        tertiary = a.accent,
        onTertiary = a.bg,

        background = a.bg,
        onBackground = a.fg,
        surface = a.bg,
        onSurface = a.fg,
        surfaceVariant = tint(a, 0.05f),
        onSurfaceVariant = a.grey,
        inverseSurface = a.fg,
        inverseOnSurface = a.bg,

        outline = a.fg,
        outlineVariant = a.rule,

        surfaceContainerLowest = a.bg,
        surfaceContainerLow = tint(a, 0.02f),
        surfaceContainer = tint(a, 0.04f),
        surfaceContainerHigh = tint(a, 0.06f),
        surfaceContainerHighest = tint(a, 0.09f),
    )
}

/**
 * Build the app typography from the [Ambient]'s two families. Display/headline
 * styles use the display family with the theme's weight + letter-spacing; body,
 * title and label styles use the body family. Sizes/line-heights stay on the
 * Material3 defaults.
 */
fun typographyFor(a: Ambient): Typography {
    // The default Typography supplies the sizes, line heights and other settings that the display
    // and body helpers leave untouched.
    val base = Typography()
    // Display and headline styles take the display family. Title, body and label styles take the
    // body family.
    return Typography(
        displayLarge = base.displayLarge.display(a),
        displayMedium = base.displayMedium.display(a),
        displaySmall = base.displaySmall.display(a),
        headlineLarge = base.headlineLarge.display(a),
        headlineMedium = base.headlineMedium.display(a),
        headlineSmall = base.headlineSmall.display(a),
        titleLarge = base.titleLarge.body(a),
        titleMedium = base.titleMedium.body(a),
        titleSmall = base.titleSmall.body(a),
        bodyLarge = base.bodyLarge.body(a),
        bodyMedium = base.bodyMedium.body(a),
        bodySmall = base.bodySmall.body(a),
        labelLarge = base.labelLarge.body(a),
        labelMedium = base.labelMedium.body(a),
        labelSmall = base.labelSmall.body(a),
    )
}

/**
 * Tracking is read in em, so letter spacing scales with each style's font size. For example,
 * tracking -0.02 on the 57sp displayLarge gives about -1.14sp.
 */
private fun TextStyle.display(a: Ambient): TextStyle = copy(
    fontFamily = a.display,
    fontWeight = a.displayWeight,
    letterSpacing = a.tracking.em,
)

/**
 * Only the family changes here; weight and letter spacing stay at the Material defaults.
 */
private fun TextStyle.body(a: Ambient): TextStyle = copy(fontFamily = a.body)

/**
 * ambientframe theming entry point for Compose. Provides the [Ambient] via
 * [LocalAmbient] alongside a matching Material 3 [colorSchemeFor] /
 * [typographyFor].
 */
@Composable
fun AmbientTheme(
    ambient: Ambient = Ambient.of(ThemeRepository.GALLERY, true),
    content: @Composable () -> Unit,
) {
    // The ambient is provided outside MaterialTheme, so everything inside content can read it
    // alongside the Material values.
    CompositionLocalProvider(LocalAmbient provides ambient) {
        // Both scheme and typography are rebuilt from the ambient whenever this body runs.
        MaterialTheme(
            colorScheme = colorSchemeFor(ambient),
            typography = typographyFor(ambient),
            content = content,
        )
    }
}
