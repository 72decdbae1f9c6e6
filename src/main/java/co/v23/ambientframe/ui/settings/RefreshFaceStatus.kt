package co.v23.ambientframe.ui.settings

import androidx.compose.runtime.MutableState
import co.v23.ambientframe.clock.FaceRepository

/**
 * Refreshes the face list and reports how many custom faces there are.
 */
private suspend fun refreshFaceStatus(status: MutableState<String>) {
    // Same wording as themes: zero prompts creation, one is singular, others plural. Failure
    // details are dropped.
    status.value = FaceRepository.refresh().fold(
        onSuccess = { n ->
            if (n == 0) "No custom faces yet — ask Claude to design one"
            else "$n custom face" + if (n == 1) "" else "s"
        },
        onFailure = { "Couldn't reach PhotoService" },
    )
}
