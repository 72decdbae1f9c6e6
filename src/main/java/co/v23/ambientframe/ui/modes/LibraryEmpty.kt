/*
 * Renders the empty-library panel and keeps a pairing code fresh for it. One coroutine, started on
 * first composition, polls PhotoService and writes two pieces of remembered state: the current
 * code and an error message. The layout reads them to decide whether to show the QR code and the
 * typed code, and which line of instructions to show. Sync progress from LibrarySync replaces the
 * headline while it is non-null.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import co.v23.ambientframe.net.PairingCode
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.sync.LibrarySync
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.Label
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle
import co.v23.ambientframe.ui.QrCode
import co.v23.ambientframe.ui.sdp
import kotlinx.coroutines.delay

/**
 * Empty-library panel: shows a pairing QR code and a typed code so photos can be
 * uploaded from a phone through PhotoService, plus the current library sync progress.
 */
@Composable
fun LibraryEmptyState() {
    val ambient = LocalAmbient.current
    // Only the polling loop writes this. A failed refresh or a switch to unconfigured leaves the
    // last code in place, so the QR code stays visible next to the error text.
    var code by remember { mutableStateOf<PairingCode?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null means no sync is running, and the headline falls back to the default prompt.
    val sync by LibrarySync.progress.collectAsState()

    // Keyed on Unit, so the loop starts once when the panel enters composition and is cancelled,
    // through the suspending delay, when it leaves.
    LaunchedEffect(Unit) {
        // Keep refreshing the pairing code: every 9 minutes after success,
        // every 30 seconds after a failure, every minute while unconfigured.
        while (true) {
            if (!PhotoService.isConfigured()) {
                error = "Set up PhotoService in Settings to add photos from your phone"
                delay(60_000)
                continue
            }
            runCatching { PhotoService.pairingCode() }
                .onSuccess {
                    code = it
                    error = null
                }
                .onFailure {
                    error = "Can't reach PhotoService right now"
                }
            // The wait depends on this round's outcome: success clears error, giving 9 × 60,000 =
            // 540,000 ms, while a failure gives 30,000 ms.
            delay(if (error == null) 9 * 60_000L else 30_000L)
        }
    }

    Box(Modifier.fillMaxSize().background(ambient.surface), contentAlignment = Alignment.Center) {
        Row(
            Modifier.padding(32.sdp),
            horizontalArrangement = Arrangement.spacedBy(36.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The upload URL as a QR code; hidden until the first code arrives.
            code?.let {
                QrCode(
                    url = it.uploadUrl,
                    size = 150.sdp,
                    foreground = ambient.fg,
                    background = ambient.bg,
                )
            }

            Column(Modifier.widthIn(max = 300.sdp), verticalArrangement = Arrangement.Top) {
                Label("My photos", color = ambient.accent)
                Spacer(Modifier.height(10.sdp))
                Text(
                    text = sync ?: "Add photos from your phone",
                    style = displayStyle(size = 30, color = ambient.fg),
                )
                Spacer(Modifier.height(12.sdp))
                val body = when {
                    // The double bang is needed because a delegated state property cannot be
                    // smart-cast after the null check; an error takes priority over the scanning
                    // instructions.
                    error != null -> error!!
                    code != null -> "Scan the code with your phone's camera and choose photos. " +
                        "They appear here in a minute and stay on this screen."
                    else -> "Getting a code…"
                }
                Text(text = body, style = bodyStyle(size = 13, color = ambient.grey))
                code?.let {
                    Spacer(Modifier.height(14.sdp))
                    // Strips the query string and the https prefix so that only the host and path
                    // are printed for typing by hand.
                    Text(
                        text = "Or go to ${it.uploadUrl.substringBefore("?").removePrefix("https://")} and enter",
                        style = bodyStyle(size = 11, color = ambient.grey),
                    )
                    // Groups the code in threes for readability, so 1234567 becomes 123 456 7.
                    Text(
                        text = it.code.chunked(3).joinToString(" "),
                        style = bodyStyle(size = 22, weight = FontWeight.SemiBold, color = ambient.fg),
                    )
                }
            }
        }
    }
}
