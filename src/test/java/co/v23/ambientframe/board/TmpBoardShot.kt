package co.v23.ambientframe.board

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.kiosk.KioskActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TmpBoardShot {
    @get:Rule val rule = createAndroidComposeRule<KioskActivity>()

    @Test fun shot() {
        val app = rule.activity.application as App
        runBlocking { app.configRepository.replace(AppConfig(playlist = listOf(DisplayMode.BOARD), schedule = emptyList())) }
        runBlocking { BoardRepository.sync() }
        rule.mainClock.autoAdvance = false
        repeat(80) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeBy(50) }
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("/tmp/board-shot.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
