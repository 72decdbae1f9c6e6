/*
 * Publishes available themes as a StateFlow: bundled asset themes followed by server custom themes
 * cached in a file. init loads both from storage and must run before refresh, which writes the
 * file init assigns. refresh fetches the server list, rewrites the cache, republishes and may
 * switch the configured theme.
 */
package co.v23.ambientframe.theme

import android.content.Context
import co.v23.ambientframe.App
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.net.PhotoService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/**
 * Themes come from built-ins (assets/themes.json) plus any custom themes
 * the server hands out, which are cached on disk.
 */
object ThemeRepository {
    private val json = ConfigRepository.json
    private lateinit var cacheFile: File

    private val listSer = ListSerializer(ThemeSpec.serializer())

    private var builtIn: List<ThemeSpec> = emptyList()

    private val _themes = MutableStateFlow<List<ThemeSpec>>(emptyList())
    val themes: StateFlow<List<ThemeSpec>> = _themes.asStateFlow()

    fun init(context: Context) {
        // A missing or unparsable asset or cache file yields an empty list instead of failing
        // init.
        builtIn = runCatching {
            context.assets.open("themes.json").bufferedReader().use {
                json.decodeFromString(listSer, it.readText())
            }
        }.getOrDefault(emptyList())
        cacheFile = File(context.filesDir, "custom_themes.json")
        val cached = runCatching { json.decodeFromString(listSer, cacheFile.readText()) }
            .getOrDefault(emptyList())
        // Built-ins come first, so find returns the built-in entry for a duplicated id.
        _themes.value = builtIn + cached
    }

    /**
     * Falls back to the first loaded theme, then GALLERY when none loaded.
     */
    fun find(id: String): ThemeSpec =
        _themes.value.firstOrNull { it.id == id } ?: _themes.value.firstOrNull() ?: GALLERY

    /** Pull curated themes; cache to disk so the look survives with no network. */
    suspend fun refresh(): Result<Int> = runCatching {
        // Any exception becomes a failed Result except CancellationException, which onFailure
        // rethrows so cancellation propagates.
        val resp = PhotoService.themes()
        // The cache is written before the list changes, so a failed write leaves themes untouched.
        withContext(Dispatchers.IO) { cacheFile.writeText(json.encodeToString(listSer, resp.custom)) }
        _themes.value = builtIn + resp.custom
        val serverThemeId = resp.activeThemeId
        val repo = App.instance.configRepository
        // Only apply the server's theme when it changed since last applied
        if (serverThemeId != null && serverThemeId != repo.config.first().appearance.lastServerThemeId) {
            // Recording lastServerThemeId keeps a locally chosen theme until the server sends a
            // different id.
            repo.update { cfg ->
                cfg.copy(
                    appearance = cfg.appearance.copy(
                        themeId = serverThemeId,
                        lastServerThemeId = serverThemeId,
                    )
                )
            }
        }
        resp.custom.size
    }.onFailure { if (it is CancellationException) throw it }

    /** Fallback when no theme is loaded. */
    val GALLERY = ThemeSpec(
        id = "gallery", name = "Gallery", mood = "Paper, ink, one signal red",
        day = ThemeSpec.Palette("#F2F0EB", "#0B0B0B", "#67665F", "#CFCCC4", "#E8402C"),
        night = ThemeSpec.Palette("#0B0B0B", "#EDEBE6", "#8C8B86", "#262626", "#E8402C"),
    )
}
