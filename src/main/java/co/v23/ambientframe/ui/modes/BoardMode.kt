/*
 * Shows the boards due for this device as a looping slideshow, or a placeholder when none are due.
 * The list comes from the repository document, the device id from auth, and today's date, which is
 * re-read every minute; it can be narrowed to one board id. A LaunchedEffect advances an index
 * after each board's dwell time, and Crossfade draws whichever board that index selects.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import co.v23.ambientframe.App
import co.v23.ambientframe.board.BoardCanvas
import co.v23.ambientframe.board.BoardRepository
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle
import co.v23.ambientframe.ui.rememberNow
import co.v23.ambientframe.ui.sdp

import kotlinx.coroutines.delay

/** Crossfades through the boards that are due (or the one filtered to), then repeats. */
@Composable
fun BoardMode(onlyBoardId: String?) {
    val doc by BoardRepository.doc.collectAsState()
    val auth by App.instance.configRepository.auth.collectAsState(initial = null)
    val today = rememberNow(60_000L).toLocalDate()

    // Keying on today recomputes which boards are due once the date changes; an unknown
    // onlyBoardId falls back to every due board instead of showing nothing.
    val boards = remember(doc, auth?.deviceId, today, onlyBoardId) {
        val due = BoardRepository.showing(doc, auth?.deviceId)
        if (onlyBoardId != null) due.filter { it.id == onlyBoardId }.ifEmpty { due } else due
    }

    if (boards.isEmpty()) {
        NoBoards()
        return
    }

    var index by remember { mutableIntStateOf(0) }
    // The index only grows, so modulo wraps it: index 5 with 3 boards shows boards[2], and a
    // shrinking list stays in range.
    val current = boards[index % boards.size]

    // Keyed on the ids and index, each increment restarts the timer for the next board; with a
    // single board no timer runs and it stays on screen.
    LaunchedEffect(boards.map { it.id }, index) {
        if (boards.size > 1) {
            // Clamped to 10–3600 seconds, so 5 becomes 10 000 ms and 7200 becomes 3 600 000 ms.
            val dwell = current.seconds.coerceIn(10, 3600) * 1000L
            delay(dwell)
            index += 1
        }
    }

    // Crossfade keys on the id and looks the board up again, so a board removed mid-fade draws
    // nothing.
    Crossfade(
        targetState = current.id,
        animationSpec = tween(1200),
        label = "board",
    ) { id ->
        boards.firstOrNull { it.id == id }?.let { BoardCanvas(it) }
    }
}

/**
 * Centered placeholder shown when no board is due.
 */
@Composable
private fun NoBoards() {
    val a = LocalAmbient.current
    Box(
        modifier = Modifier.fillMaxSize().padding(sdp(32)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = sdp(560)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sdp(14)),
        ) {
            Text("No messages yet", style = displayStyle(40, FontWeight.Bold), textAlign = TextAlign.Center)
            Text(
                "Ask ChatGPT or Claude to leave one, like “Put a note on Ambient: dinner at 7”, " +
                    "or “Make a Welcome board for Robin with confetti and our latest photo”.",
                style = bodyStyle(18, color = a.grey),
                textAlign = TextAlign.Center,
            )
        }
    }
}
