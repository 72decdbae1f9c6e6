package co.v23.ambientframe.ui.settings

import androidx.compose.runtime.MutableState
import co.v23.ambientframe.net.PhotoService

private suspend fun renameHousehold(
    name: MutableState<String>,
    onStatus: (String) -> Unit,
    reload: MutableState<Int>,
) {
    // Sends the trimmed name. Reload is bumped only on success, so a failure triggers no refetch.
    runCatching { PhotoService.renameScreen(name.value.trim()) }
        .onSuccess { reload.value += 1; onStatus("Renamed") }
        .onFailure { onStatus("Couldn't rename: ${it.message}") }
}
