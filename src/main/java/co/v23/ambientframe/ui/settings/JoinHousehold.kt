package co.v23.ambientframe.ui.settings

import androidx.compose.runtime.MutableState
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.sync.ConfigSync
import co.v23.ambientframe.sync.SyncEngine

/** Joins a household with the entered code, then resets config sync and syncs. */
private suspend fun joinHousehold(
    joinCode: MutableState<String>,
    onStatus: (String) -> Unit,
    reload: MutableState<Int>,
) {
    runCatching { PhotoService.joinHousehold(joinCode.value) }
        .onSuccess {
            // Cleared only on success, so a failed code stays in the field.
            joinCode.value = ""
            // The reset runs before SyncEngine.now(), so the pull starts from a reset config
            // state.
            ConfigSync.reset()
            SyncEngine.now()         // pull the joined household
            reload.value += 1
            onStatus("Joined. Photos, faces and themes from that household will appear shortly.")
        }
        .onFailure { onStatus("Couldn't join: ${it.message}") }
}
