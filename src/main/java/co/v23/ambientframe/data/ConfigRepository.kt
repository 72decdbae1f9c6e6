package co.v23.ambientframe.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Top-level so one DataStore serves this file, since DataStore rejects two active instances on the
 * same file.
 */
val Context.dataStore by preferencesDataStore(name = "ambient_frame")

/**
 * Persistence for [AppConfig] (settings) and [DeviceAuth] (credentials), as JSON blobs in
 * Preferences DataStore.
 */
class ConfigRepository(private val context: Context) {

    private val key = stringPreferencesKey("config_json")
    private val authKey = stringPreferencesKey("device_auth_json")

    /** Emits the current config immediately, then again on every change. */
    val config: Flow<AppConfig> = context.dataStore.data
        .map { prefs -> prefs[key]?.let(::decode) ?: AppConfig() }
        .distinctUntilChanged()

    /** The stored credentials (null when absent or unreadable), same semantics as [config]. */
    val auth: Flow<DeviceAuth?> = context.dataStore.data
        .map { prefs -> prefs[authKey]?.let { runCatching { json.decodeFromString(DeviceAuth.serializer(), it) }.getOrNull() } }
        .distinctUntilChanged()

    /** Persists (or, with null, clears) the device credentials. */
    suspend fun saveAuth(auth: DeviceAuth?) {
        context.dataStore.edit { prefs ->
            if (auth == null) prefs.remove(authKey) else prefs[authKey] = json.encodeToString(DeviceAuth.serializer(), auth)
        }
    }

    /** Applies a partial update atomically. */
    suspend fun update(transform: (AppConfig) -> AppConfig) {
        // Reading and writing inside one edit keeps concurrent updates from overwriting each
        // other's changes.
        context.dataStore.edit { prefs ->
            val current = prefs[key]?.let(::decode) ?: AppConfig()
            prefs[key] = json.encodeToString(AppConfig.serializer(), transform(current))
        }
    }

    /** Replaces the whole config. */
    suspend fun replace(config: AppConfig) = update { config }

    /** Config as a JSON string, for export. */
    fun export(config: AppConfig): String = json.encodeToString(AppConfig.serializer(), config)

    // Unreadable or incompatible JSON yields defaults instead of throwing, so a bad blob reads as
    // default settings rather than breaking the flow.
    private fun decode(raw: String): AppConfig =
        runCatching { json.decodeFromString(AppConfig.serializer(), raw) }
            .getOrDefault(AppConfig())

    companion object {
        // Unknown keys are skipped, invalid values fall back to field defaults, and every field is
        // written out.
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            coerceInputValues = true
        }
    }
}
