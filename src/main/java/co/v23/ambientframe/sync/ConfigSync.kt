package co.v23.ambientframe.sync

import android.content.Context
import android.util.Log
import co.v23.ambientframe.App
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.net.PhotoService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the remote settings copy in step with the local [ConfigRepository] —
 * best-effort and entirely optional.
 *
 * Only ACTIVE when the photo service is configured: that's where the copy lives,
 * so there's nowhere to sync to without it. Safe to call anytime; all the work is
 * serialized behind one lock and started by [start] / [poll]:
 * - startup / Retry → [poll] (one version check, + a POST re-seed if the server
 *   has no config)
 * - local settings change → [start]'s debounced POST
 */
object ConfigSync {
    private const val TAG = "ConfigSync"
    private val json = ConfigRepository.json
    private val prefs by lazy { App.instance.getSharedPreferences("config_sync", Context.MODE_PRIVATE) }
    /** Every push/pull funnels through here, so none interleave. */
    private val lock = Mutex()

    internal val repo: ConfigRepository
        get() = App.instance.configRepository

    /** The remote settings version we last pushed or pulled (0 if neither has happened). */
    private var knownVersion: Int
        get() = prefs.getInt("version", 0)
        set(v) { prefs.edit().putInt("version", v).apply() }

    /**
     * The last-synced settings JSON (the exact string from the last successful push
     * or pull; null if neither has happened). Lets a push tell a genuinely-new
     * local change from a redundant one. Persisted so it survives process death.
     */
    private var lastSynced: String?
        get() = prefs.getString("json", null)
        set(v) { prefs.edit().putString("json", v).apply() }

    /** Start the debounced write path: push every settings change after a quiet period. */
    fun start(scope: CoroutineScope) {
        scope.launch {
            repo.config
                .debounce(2_000)
                .collect {
                    // Catching here keeps the collector running after a failed push; otherwise one
                    // error would end the write path.
                    runCatching { pushIfChanged(it) }
                        .onFailure { e -> Log.w(TAG, "push failed", e) }
                }
        }
    }

    /**
     * PUSH the local settings up — only when they changed since the last sync,
     * and never over a NEWER remote version we haven't pulled yet (or we'd silently
     * revert it); in that case it PULLS instead. A device that has never synced
     * (known version 0) pushes regardless. Gated on [lastSynced] so a no-op local
     * change is skipped.
     */
    internal suspend fun pushIfChanged(config: AppConfig) {
        lock.withLock {
            // withLock is inline, so this return leaves the function and still releases the lock.
            if (!PhotoService.isConfigured()) return
            val current = encode(config)
            if (current == lastSynced) return
            val remote = PhotoService.remoteConfigVersion()
            // The `knownVersion > 0` check lets a device that has never synced push over whatever
            // the server holds. For example, with remote 5 and known 0 it pushes, but with remote
            // 5 and known 3 it pulls and the local edit is dropped.
            if (remote > knownVersion && knownVersion > 0) {
                // This changed remotely since we last synced (and we'd otherwise overwrite it)
                pullLocked()
            } else {
                // Nothing newer to lose — push, and note the remote version we're now synced to
                knownVersion = PhotoService.uploadConfig(json.parseToJsonElement(current))
                // This is set only after the upload returns, so if the upload throws, the baseline
                // stays old and the next change retries the push.
                lastSynced = current
            }
        }
    }

    /**
     * Catch up with the remote settings (startup, and Retry).
     * - remote version NEWER than we've applied → PULL it;
     * - server has no config (version 0) → re-seed it with this device's settings.
     * Gated on the photo service, so a device without it isn't touched.
     */
    suspend fun poll(knownRemote: Int? = null) {
        lock.withLock {
            if (!PhotoService.isConfigured()) return
            // A caller that already has the version can pass it in to avoid a second request.
            val remoteVersion = knownRemote ?: PhotoService.remoteConfigVersion()
            when {
                // A remote version that is not newer does nothing here; local edits are pushed
                // only by the debounced path.
                remoteVersion != 0 -> if (remoteVersion > knownVersion) pullLocked()
                else -> {
                    // The server has no config. Re-seed it unconditionally with the local settings.
                    val encoded = encode(repo.config.first())
                    knownVersion = PhotoService.uploadConfig(json.parseToJsonElement(encoded))
                    lastSynced = encoded
                }
            }
        }
    }

    /**
     * PULL the remote settings into the local repo. Keeps the device-local fields
     * (local photo folders, service settings, last server face/theme ids) so a
     * pull can't wipe them; everything else comes from the remote.
     */
    private suspend fun pullLocked() {
        val remote = PhotoService.remoteConfig()
        // With no remote config, knownVersion is left as is, so the next poll fetches again.
        val cfg = remote.config ?: return
        val decoded = runCatching { json.decodeFromJsonElement(AppConfig.serializer(), cfg) }
            .onFailure { Log.w(TAG, "ignored remote settings v${remote.version}: can't decode", it) }
            .getOrNull()
        if (decoded == null) {
            // Un-decodable — skip, but remember the version so a static bad remote
            // isn't re-fetched forever.
            knownVersion = remote.version; return
        }

        val current = repo.config.first()
        val merged = decoded.copy(
            photo   = decoded.photo.copy(folderUris = current.photo.folderUris),
            clocks  = decoded.clocks.copy(
                lastServerFaceId = current.clocks.lastServerFaceId,
            ),
            service = current.service,
            appearance = decoded.appearance.copy(
                lastServerThemeId = current.appearance.lastServerThemeId,
            ),
        )
        // We're now synced to THIS content & version — so we don't mirror it straight back
        // as a redundant local change (the transient edit the pull is about to make).
        lastSynced = encode(merged)
        knownVersion = remote.version
        // The repo is replaced after the baseline is written. Its emission reaches pushIfChanged
        // after the debounce, waits for this lock, then matches lastSynced and is skipped.
        repo.replace(merged)
    }

    /**
     * Forget the sync baseline (known version and last-synced JSON), so the next
     * sync starts from scratch.
     */
    fun reset() {
        // After clearing, known version is 0, so the next push goes ahead whatever the remote
        // holds.
        prefs.edit().clear().apply()
    }

    private fun encode(config: AppConfig): String =
        json.encodeToString(AppConfig.serializer(), config)
}
