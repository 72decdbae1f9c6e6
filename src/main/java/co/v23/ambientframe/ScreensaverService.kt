/*
 * The system screensaver. A DreamService is no LifecycleOwner, so the service keeps its own
 * lifecycle and saved state for the ComposeView: created with the service, resumed once the view
 * is attached and destroyed when the window detaches.
 */
package co.v23.ambientframe

import android.service.dreams.DreamService
import android.view.WindowManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.ui.ScreensaverHost

/**
 * Shows [ScreensaverHost] for the current config, not interactive and full screen, and applies
 * the brightness sleep mode reports to its window.
 */
class ScreensaverService : DreamService(), SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = false
        isFullscreen = true
        val repo = (application as App).configRepository
        val view = ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@ScreensaverService)
            setViewTreeSavedStateRegistryOwner(this@ScreensaverService)
            setContent {
                // Nothing shows until the stored config has been read.
                val config: AppConfig? by repo.config.collectAsState(initial = null)
                config?.let {
                    ScreensaverHost(it, interactive = false, onSleepChanged = { sleeping, brightness ->
                        window.attributes = window.attributes.apply {
                            screenBrightness = if (sleeping) brightness else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        }
                    })
                }
            }
        }
        setContentView(view)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onDetachedFromWindow() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDetachedFromWindow()
    }
}
