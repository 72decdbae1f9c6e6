package co.v23.ambientframe.ui.settings

import androidx.compose.runtime.MutableState
import co.v23.ambientframe.net.PairingCode
import co.v23.ambientframe.net.PhotoService

private suspend fun fetchPairingCode(
    code: MutableState<PairingCode?>,
    onError: (String) -> Unit,
) {
    // On failure the previous code is kept and only onError runs.
    runCatching { PhotoService.pairingCode() }
        .onSuccess { code.value = it }
        .onFailure { onError("Couldn't get a code: ${it.message}") }
}
