package co.v23.ambientframe.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.*
import co.v23.ambientframe.kiosk.KioskActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ShotTmp {
    @get:Rule val rule = createAndroidComposeRule<KioskActivity>()

    private fun shot(name: String, seconds: Int, config: AppConfig) {
        runBlocking { (rule.activity.application as App).configRepository.replace(config) }
        rule.mainClock.autoAdvance = false
        while (rule.activity.latestConfig != config) { Thread.sleep(20); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) { Thread.sleep(20); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("/tmp/shots/$name.png").apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun only(m: DisplayMode) = AppConfig(playlist = listOf(m), schedule = emptyList())

    @Test fun shots() {
        val which = System.getProperty("shots") ?: File("/tmp/shots/which").readText().trim()
        for (w in which.split(",")) when (w) {
            "web" -> shot(w, 8, only(DisplayMode.PHOTOS_WEB))
            "picsum" -> shot(w, 8, only(DisplayMode.PHOTOS_WEB).copy(web = WebPhotoSettings(source = WebSource.PICSUM)))
            "ai" -> shot(w, 8, only(DisplayMode.AI_ART))
            "lib" -> shot(w, 8, only(DisplayMode.PHOTOS_LOCAL))
            "board" -> shot(w, 8, only(DisplayMode.BOARD))
            "trivia" -> shot(w, 6, only(DisplayMode.TRIVIA))
            "trivia2" -> { shot(w, 3, only(DisplayMode.TRIVIA)); rule.mainClock.advanceTimeBy(21_000); shot(w, 2, rule.activity.latestConfig!!) }
            "puzzle" -> shot(w, 6, only(DisplayMode.PUZZLE))
            "lang" -> shot(w, 6, only(DisplayMode.LANGUAGE))
            "clock" -> shot(w, 6, only(DisplayMode.WORLD_CLOCK))
            "sleep" -> shot(w, 4, only(DisplayMode.SLEEP))
        }
    }
}
