package co.v23.ambientframe

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.service.dreams.DreamService
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.ConfigRepository
import com.android.internal.policy.PhoneWindow
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start: runs the real App and one of its starts under Robolectric, applies the inputs
 * given in target/start.args (written by ./start, one word a line), prints the texts on screen and
 * saves a screenshot. Not a test: surefire runs it only when named with -Dtest=Start.
 *
 * Words: `settings` | `kiosk` | `screensaver`, then any of `--config JSON` (merged over the
 * defaults before the start), `--keys KEY,KEY` (KEYCODE_ names without the prefix), `--click TEXT`
 * (anywhere on the page), `--field LABEL` (the text field the `--type` words after it fill),
 * `--type TEXT` (into that field, else the first one), `--wait SECONDS` (simulated), `--sleep SECONDS`
 * (real time, for network and images), `--shot PATH` (PNG, default target/<start>.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val args = File(System.getProperty("start.args") ?: "target/start.args").readLines()
        val what = args.firstOrNull() ?: "kiosk"
        val app = ApplicationProvider.getApplicationContext<App>()
        var shot = "target/$what.png"
        var i = 1
        var field = ""
        // the config goes in before the start, so the screen opens with it
        if (args.getOrNull(1) == "--config") {
            val given = ConfigRepository.json.parseToJsonElement(args[2])
            val merged = ConfigRepository.json.encodeToJsonElement(AppConfig.serializer(), AppConfig())
                .let { kotlinx.serialization.json.JsonObject(it as Map<String, kotlinx.serialization.json.JsonElement> + given as Map<String, kotlinx.serialization.json.JsonElement>) }
            runBlocking { app.configRepository.replace(ConfigRepository.json.decodeFromJsonElement(AppConfig.serializer(), merged)) }
            i = 3
        }
        val root: () -> View = when (what) {
            "settings", "kiosk" -> {
                val cls = if (what == "settings") MainActivity::class.java else co.v23.ambientframe.kiosk.KioskActivity::class.java
                val scenario = ActivityScenario.launch<Activity>(Intent(app, cls))
                var activity: Activity? = null
                scenario.onActivity { activity = it }
                ({ activity!!.window.decorView })
            }
            "screensaver" -> showDream().window.decorView.let { view -> { view } }
            else -> error("unknown start: $what")
        }
        // Animated modes never go idle: time moves only when settle or --wait moves it.
        compose.mainClock.autoAdvance = false
        settle(1.5)
        while (i < args.size) {
            val value = args.getOrElse(i + 1) { "" }
            when (args[i]) {
                "--keys" -> value.split(',').forEach { name ->
                    val code = KeyEvent.keyCodeFromString("KEYCODE_${name.trim()}")
                    val view = root()
                    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                    settle(0.3)
                }
                // through the control's click action, as the remote's OK does, so it reaches controls
                // below the visible part of the page too
                "--click" -> compose.onAllNodes(hasClickAction() and textContains(value)).onFirst()
                    .performSemanticsAction(SemanticsActions.OnClick)
                "--field" -> field = value
                "--type" -> compose.onAllNodes(hasSetTextAction() and textContains(field)).onFirst().performTextInput(value)
                "--wait" -> repeat((value.toDouble() * 10).toInt()) {
                    compose.mainClock.advanceTimeBy(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
                "--sleep" -> settle(value.toDouble())
                "--shot" -> shot = value
                else -> error("unknown option: ${args[i]}")
            }
            settle(0.5)
            i += 2
        }
        val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) }
        println("---- texts on screen ----")
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        val view = root()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(shot).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: $shot (${view.width}x${view.height}) ----")
    }

    private fun textContains(value: String) = SemanticsMatcher("text contains '$value'") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { value in it.text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { value in it }
    }

    /** Lets real time pass for network and image loading, running what the main thread was handed. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
        } while (System.currentTimeMillis() < end)
    }
}

/**
 * Does the system's part of showing a dream, which Robolectric lacks: creates the screensaver, hands
 * it a window and attaches that window's decor view (dream.window.decorView is the screen).
 */
fun showDream(): ScreensaverService {
    val dream = Robolectric.buildService(ScreensaverService::class.java).create().get()
    val window = PhoneWindow(dream)
    window.setWindowManager(null, null, null)
    DreamService::class.java.getDeclaredMethod("onWindowCreated", Window::class.java)
        .apply { isAccessible = true }.invoke(dream, window)
    DreamService::class.java.getDeclaredField("mDispatchAfterOnAttachedToWindow")
        .apply { isAccessible = true }.set(dream, Runnable {})
    window.windowManager.addView(window.decorView, window.attributes)
    shadowOf(Looper.getMainLooper()).idle()
    return dream
}
