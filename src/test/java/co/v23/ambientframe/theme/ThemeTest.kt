package co.v23.ambientframe.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.clock.parseColor
import co.v23.ambientframe.data.AppearanceSettings
import co.v23.ambientframe.data.TypefaceChoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/** Themes: the built-ins of assets/themes.json as the App loads them, resolved to day and night. */
@RunWith(AndroidJUnit4::class)
class ThemeTest {
    @Test fun builtInThemeResolvesToItsDayAndNightPalettes() {
        ApplicationProvider.getApplicationContext<App>()
        val theme = ThemeRepository.find(AppearanceSettings().themeId)
        assertEquals("gallery", theme.id)
        // Left out of the asset, so the class defaults apply.
        assertEquals(ThemeSpec.Display(), theme.display)
        assertEquals("inter", theme.body.font)

        val day = Ambient.of(theme, night = false)
        val night = Ambient.of(theme, night = true)
        assertEquals(parseColor(theme.day.bg), day.bg)
        assertEquals(parseColor(theme.night.fg), night.fg)
        assertEquals(night.bg, night.surface)
        assertEquals(FontWeight(800), day.displayWeight)
        assertEquals(-0.04f, day.tracking)
        // A backdrop makes surfaces transparent; a typeface override brings its own weight and tracking.
        val withBackdrop = Ambient.of(theme.copy(backdrop = ThemeSpec.Backdrop("https://x/y.jpg")), night = false)
        assertEquals(Color.Transparent, withBackdrop.surface)
        val mono = Ambient.of(theme, night = false, typeface = TypefaceChoice.MONO)
        assertEquals(FontWeight(700), mono.displayWeight)
        assertEquals(-0.03f, mono.tracking)
        // Weights are clamped to what the font holds.
        assertEquals(700, AppFonts.clampWeight("caveat", 900))
    }

    @Test fun sunClockFollowsTheSunElseTheHour() {
        val oslo = ZoneId.of("Europe/Oslo")
        fun at(date: String, hour: Int) = ZonedDateTime.of(LocalDate.parse(date).atTime(hour, 0), oslo).toInstant()
        assertTrue(SunClock.isDay(at("2024-06-21", 12), oslo, 59.91, 10.75))
        assertFalse(SunClock.isDay(at("2024-12-21", 17), oslo, 59.91, 10.75))
        // Tromsø: midnight sun in June, polar night in December.
        assertTrue(SunClock.isDay(at("2024-06-21", 1), oslo, 69.65, 18.96))
        assertFalse(SunClock.isDay(at("2024-12-21", 12), oslo, 69.65, 18.96))
        // No place: 07:00 to 18:59 is day.
        assertTrue(SunClock.isDay(at("2024-12-21", 7), oslo, null, null))
        assertFalse(SunClock.isDay(at("2024-12-21", 19), oslo, null, null))
    }
}
