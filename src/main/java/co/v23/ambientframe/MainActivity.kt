package co.v23.ambientframe

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.rememberAmbient
import co.v23.ambientframe.ui.settings.SettingsScreen
import co.v23.ambientframe.ui.theme.AmbientTheme

/**
 * The launcher entry (also opened by the kiosk's Launcher button): the settings screen, in
 * [AmbientTheme]. With `appearance.themeSettings` on it wears the chosen theme, else the default.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repo = (application as App).configRepository
        setContent {
            // Nothing shows until the stored config is read, so no control starts from defaults.
            val config by repo.config.collectAsState(initial = null)
            config?.let { c ->
                AmbientTheme(if (c.appearance.themeSettings) rememberAmbient(c) else LocalAmbient.current) {
                    SettingsScreen(repo, c)
                }
            }
        }
    }
}
