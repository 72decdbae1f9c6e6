/*
 * Renders the household photo library settings from three LibrarySync flows collected as Compose
 * state. On first composition it checks whether PhotoService is configured and starts a sync.
 * Local state decides whether the screen shows action buttons or an upload-code panel, and holds a
 * feedback message. Album choices are not stored here: each toggle sends a new list up through
 * onAlbums, and the caller passes the updated list back in as selected.
 */
package co.v23.ambientframe.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import co.v23.ambientframe.net.PairingCode
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.sync.LibrarySync
import co.v23.ambientframe.sync.SyncEngine
import co.v23.ambientframe.ui.QrCode

import kotlinx.coroutines.launch

/**
 * Household photo library settings: library size and sync state, a scannable upload code with a typed fallback,
 * and the choice of albums shown on this screen.
 */
@Composable
fun LibrarySettings(selected: List<String>, onAlbums: (List<String>) -> Unit) {
    val scope = rememberCoroutineScope()
    val index by LibrarySync.index.collectAsState()
    val onDevice by LibrarySync.photos.collectAsState()
    val status by LibrarySync.progress.collectAsState()
    // While code is null the screen shows the action buttons; a non-null code replaces them with
    // the QR panel until Done clears it.
    var code by remember { mutableStateOf<PairingCode?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Starts as true, so the setup notice does not appear before the check in the effect has
    // finished.
    var configured by remember { mutableStateOf(true) }

    // The Unit key runs this once per entry into composition; runCatching swallows a failed sync
    // so the rest of the screen still renders.
    LaunchedEffect(Unit) {
        configured = PhotoService.isConfigured()
        runCatching { LibrarySync.sync(true) }
    }

    // A delegated property cannot be smart-cast, so copying it into a local val lets the null
    // checks below work.
    val idx = index
    // Order matters: missing setup wins over loading. The plan suffix appears only when
    // limits.photos is above 0, so a limit of 0 adds nothing.
    Text(
        when {
            !configured -> "Needs PhotoService (see ChatGPT, Claude & screens)."
            idx == null -> "Checking the library…"
            else -> "${idx.photos.size} photos in the household library · ${onDevice.size} on this screen" +
                    if (idx.limits.photos > 0) " · up to ${idx.limits.photos} on your plan" else ""
        },
        style = MaterialTheme.typography.bodyMedium
    )
    status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

    SectionHeader("Add photos", "From any phone or computer: no app needed. Photos are kept for every screen in the household.")
    val current = code
    if (current == null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // On failure code stays null, so the buttons remain and the error text shows in
            // message.
            Button(onClick = {
                scope.launch {
                    runCatching { PhotoService.pairingCode() }
                        .onSuccess { code = it }
                        .onFailure { message = "Couldn't get a link: ${it.message}" }
                }
            }) { Text("Show a code") }
            // "Synced" is set only after SyncEngine.now() returns.
            OutlinedButton(onClick = { scope.launch { SyncEngine.now(); message = "Synced" } }) {
                Text("Sync now")
            }
        }
    } else {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            QrCode(current.uploadUrl, size = 160.dp, foreground = Color.Black, background = Color.White)
            Spacer(Modifier.width(20.dp))
            Column {
                Text("Scan with your phone's camera", style = MaterialTheme.typography.titleMedium)
                // Drops the query string, so "a/b?t=1" is shown as "a/b".
                Text("Or open ${current.uploadUrl.substringBefore("?")} and enter", style = MaterialTheme.typography.bodySmall)
                // Groups the code for reading, for example "ABCDEF1" becomes "ABC DEF 1".
                Text(current.code.chunked(3).joinToString(" "),
                    style = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace),
                    fontWeight = FontWeight.SemiBold)
                Text("The code works for 10 minutes; the phone stays signed in after that.",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        // Clears code first so the panel closes at once, then starts a sync in the background.
        OutlinedButton(onClick = { code = null; scope.launch { SyncEngine.now() } }) { Text("Done") }
    }
    Text("Or ask ChatGPT or Claude: “Add this photo to the Family album on my Ambient.”",
        style = MaterialTheme.typography.bodySmall)
    message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

    // Switches appear only when there are two or more albums.
    if (idx != null && idx.albums.size > 1) {
        SectionHeader("Albums on this screen", "None selected = all albums")
        idx.albums.forEach { album ->
            val count = idx.photos.count { it.albumId == album.id }
            // distinct stops a repeated id when turning an album on, so ["a"] stays ["a"]; turning
            // it off removes the id.
            SwitchRow(album.name, album.id in selected, "$count photos") { on ->
                onAlbums(if (on) (selected + album.id).distinct() else selected - album.id)
            }
        }
    }
    Spacer(Modifier.height(4.dp))
}
