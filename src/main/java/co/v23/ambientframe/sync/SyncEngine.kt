package co.v23.ambientframe.sync

import android.util.Log
import co.v23.ambientframe.App
import co.v23.ambientframe.board.BoardRepository
import co.v23.ambientframe.clock.FaceRepository
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.theme.ThemeRepository
import co.v23.ambientframe.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Keeps the on-device replicas in step with the backend. One poll per minute
 * checks the versions of the config ([ConfigSync]), the uploaded photo library
 * ([LibrarySync]) and the notice boards ([BoardRepository]); the clock-face and
 * theme lists ([FaceRepository] / [ThemeRepository]) are refreshed every 15th
 * tick. Plus a periodic auto-update check.
 */
object SyncEngine {

    private const val TAG = "SyncEngine"

    fun start(scope: CoroutineScope) {
        ConfigSync.start(scope)

        scope.launch {
            var tick = 0
            while (isActive) {
                if (PhotoService.isConfigured()) {
                    val v = runCatching { PhotoService.syncVersions() }
                        .onFailure { Log.w(TAG, "sync check", it) }.getOrNull()
                    if (v != null) {
                        // Each sync is wrapped on its own so one failure does not skip the others.
                        // A failed version check skips all three for this tick.
                        runCatching { ConfigSync.poll(v.config) }.onFailure { Log.w(TAG, "settings", it) }
                        runCatching { LibrarySync.sync(knownRemote = v.library) }.onFailure { Log.w(TAG, "library", it) }
                        runCatching { BoardRepository.sync(v.boards) }.onFailure { Log.w(TAG, "boards", it) }
                    }
                    // face and theme lists: every 15th tick (~15 min)
                    if (tick % 15 == 0) {
                        // Only ticks 0, 15, 30… refresh, so if the service is unconfigured at
                        // start, the first refresh waits for the next multiple of 15.
                        FaceRepository.refresh()
                        ThemeRepository.refresh()
                    }
                    // every 6 h, first about 3 min after start: auto-update check if enabled
                    if (tick % 360 == 3) {
                        // Config is read fresh at each check, so toggling auto-update applies from
                        // the next check (tick 363, 723…).
                        val autoUpdate = App.instance.configRepository.config.first().updates.auto
                        if (autoUpdate) runCatching { Updater.checkAndInstall() }
                            .onFailure { Log.w(TAG, "update", it) }
                    }
                }
                // The tick advances even while the service is unconfigured, so the 15- and
                // 360-tick schedules count elapsed minutes, not completed polls.
                tick++
                delay(60_000)
            }
        }

        // Library album selection changed -> force a library sync right away
        scope.launch {
            // Only album changes get past distinctUntilChanged. force = true syncs even when the
            // library version is unchanged.
            App.instance.configRepository.config
                .map { it.photo.libraryAlbums }
                .distinctUntilChanged()
                .drop(1)            // skip the value we started with
                .collect { runCatching { LibrarySync.sync(force = true) } }
        }
    }

    /** Syncs everything right now, regardless of version. */
    suspend fun now() {
        // Failures here are swallowed so that the later steps still run.
        runCatching { ConfigSync.poll() }
        runCatching { LibrarySync.sync(force = true) }
        runCatching { BoardRepository.sync() }
        FaceRepository.refresh()
        ThemeRepository.refresh()
    }
}
