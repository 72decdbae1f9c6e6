package co.v23.ambientframe.ui.settings

import androidx.compose.runtime.MutableState
import co.v23.ambientframe.theme.ThemeRepository

/**
 * Refreshes the theme list and reports how many custom themes there are.
 */
private suspend fun refreshThemeStatus(status: MutableState<String>) {
    // A count of 0 prompts creating one, 1 reads "1 custom theme", and 2 reads "2 custom themes".
    // Any failure shows one fixed message.
    status.value = ThemeRepository.refresh().fold(
        onSuccess = { n ->
            if (n == 0) "No custom themes yet — ask Claude to make one"
            else "$n custom theme" + if (n == 1) "" else "s"
        },
        onFailure = { "Couldn't reach PhotoService" },
    )
}
