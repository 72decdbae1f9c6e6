/*
 * Builds the settings screen: a row of section chips above the page of the chosen section, all
 * inside one scrolling column. Each page reads the current AppConfig and writes edits through the
 * Save callback. Save launches ConfigRepository.update with a transform rather than a finished
 * config, so each edit is applied to whatever config update hands it, not to the snapshot the page
 * drew. Per-page helpers such as photo, weather and clocks copy one nested settings object inside
 * a copy of the whole config. Text fields keep their own remembered text, seeded once from config.
 * The service and about pages run network and update work in suspend helpers that report back
 * through status callbacks.
 */
package co.v23.ambientframe.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.v23.ambientframe.clock.FaceRepository
import co.v23.ambientframe.content.Vocabulary
import co.v23.ambientframe.data.AiSettings
import co.v23.ambientframe.data.AppConfig
import co.v23.ambientframe.data.ClockLayout
import co.v23.ambientframe.data.ConfigRepository
import co.v23.ambientframe.data.DayNight
import co.v23.ambientframe.data.Difficulty
import co.v23.ambientframe.data.DisplayMode
import co.v23.ambientframe.data.HomeCity
import co.v23.ambientframe.data.LanguageSettings
import co.v23.ambientframe.data.LanguageStyle
import co.v23.ambientframe.data.LocalSource
import co.v23.ambientframe.data.PhotoSettings
import co.v23.ambientframe.data.Place
import co.v23.ambientframe.data.PuzzleKind
import co.v23.ambientframe.data.PuzzleSettings
import co.v23.ambientframe.data.ScheduleRule
import co.v23.ambientframe.data.SleepStyle
import co.v23.ambientframe.data.TriviaSettings
import co.v23.ambientframe.data.TypefaceChoice
import co.v23.ambientframe.data.Units
import co.v23.ambientframe.data.WeatherLayout
import co.v23.ambientframe.data.WeatherSettings
import co.v23.ambientframe.data.WebPhotoSettings
import co.v23.ambientframe.data.WebSource
import co.v23.ambientframe.data.WorldClockSettings
import co.v23.ambientframe.kiosk.KioskActivity
import co.v23.ambientframe.net.PairingCode
import co.v23.ambientframe.net.PhotoService
import co.v23.ambientframe.net.ScreenInfo
import co.v23.ambientframe.schedule.ScheduleEngine
import co.v23.ambientframe.sources.LocalPhotoSource
import co.v23.ambientframe.sources.TriviaRepository
import co.v23.ambientframe.sources.WeatherRepository
import co.v23.ambientframe.sync.ConfigSync
import co.v23.ambientframe.sync.SyncEngine
import co.v23.ambientframe.theme.ThemeRepository
import co.v23.ambientframe.update.Updater
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Hands a change of the config to [ConfigRepository.update]. */
private typealias Save = ((AppConfig) -> AppConfig) -> Unit

/**
 * The settings screen: the [Section] tabs, then the page of the chosen one. Every control
 * edits its part of [config] through [ConfigRepository.update], saved at once.
 */
@Composable
internal fun SettingsScreen(repo: ConfigRepository, config: AppConfig) {
    // This scope belongs to this composition, so coroutines started by save are cancelled when
    // SettingsScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Each call starts its own coroutine; the transform t runs inside repo.update, not here.
    val save: Save = { t -> scope.launch { repo.update(t) } }
    // Saveable, so the open page survives the activity being recreated.
    var section by rememberSaveable { mutableStateOf(Section.START) }
    Surface(Modifier.fillMaxSize()) {
        // The whole screen scrolls as one Column; pages add plain rows into it rather than their
        // own scrolling containers.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 40.dp, vertical = 24.dp)) {
            // Tab order follows the declaration order of Section.entries; picking a chip changes
            // section, which recomposes the when below with the new page.
            ChoiceChips(Section.entries, section, { it.title }) { section = it }
            SectionHeader(section.title)
            // Each Section entry needs a branch here; a new entry without one does not compile.
            when (section) {
                Section.START -> StartPage(config)
                Section.PLAYLIST -> PlaylistPage(config, save)
                Section.SCHEDULE -> SchedulePage(config, save)
                Section.APPEARANCE -> AppearancePage(config, save)
                Section.PHOTOS -> PhotosPage(config, save)
                Section.WEB -> WebPage(config, save)
                Section.AI -> AiPage(config, save)
                Section.WEATHER -> WeatherPage(config, save)
                Section.CLOCKS -> ClocksPage(config, save)
                Section.TRIVIA -> TriviaPage(config, save)
                Section.PUZZLE -> PuzzlePage(config, save)
                Section.LANGUAGE -> LanguagePage(config, save)
                Section.SLEEP -> SleepPage(config, save)
                Section.ALWAYS_ON -> AlwaysOnPage(config, save)
                // Only this page also receives repo, because it reads repo.auth as well as saving
                // config.
                Section.CLAUDE -> ServicePage(repo, config, save)
                Section.ABOUT -> AboutPage(config, save)
            }
        }
    }
}

/** A text field over [state]; [onChange] gets each edit (config-backed fields save there). */
@Composable
private fun TextRow(label: String, state: MutableState<String>, singleLine: Boolean = true, onChange: (String) -> Unit = {}) {
    // The local state is set before onChange runs, so the field shows the keystroke at once even
    // while the save is still in flight; because callers seed state with remember, a later config
    // change does not overwrite text being typed.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it; onChange(it) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        label = { Text(label) },
        singleLine = singleLine,
    )
}

/** A row of buttons: the first filled, the rest outlined. */
@Composable
private fun Buttons(vararg buttons: Pair<String, () -> Unit>) {
    FlowRow(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Destructures each Pair into its label and click handler; index 0 decides which button is
        // the filled one.
        buttons.forEachIndexed { i, (text, onClick) ->
            if (i == 0) Button(onClick) { Text(text) } else OutlinedButton(onClick) { Text(text) }
        }
    }
}

/**
 * A single line of body text; pages also use it for status strings, which may be empty.
 */
@Composable
private fun Note(text: String) = Text(text, Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.bodyMedium)

/** Seconds as a stepper row. */
@Composable
private fun SecondsRow(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) =
    StepperRow(label, value, range, step = if (range.first < 5) 1 else 5, format = { "$it s" }, onChange = onChange)

/**
 * Shows the mode ScheduleEngine picks for the current config and clock.
 */
@Composable
private fun StartPage(c: AppConfig) {
    val ctx = LocalContext.current
    // Resolved during composition, so the label changes only when this page recomposes, for
    // example after a config edit, not as time passes.
    Note("Now showing: ${ScheduleEngine.resolve(c, LocalDateTime.now()).mode.label}")
    // Opens KioskActivity with an explicit Intent from the current context.
    Buttons("Start Ambient" to { ctx.startActivity(Intent(ctx, KioskActivity::class.java)) })
}

/**
 * Example of the chip handler: playlist [A, B] with C newly ticked keeps [A, B] via filter, then
 * appends C, giving [A, B, C]; unticking A gives [B, C].
 */
@Composable
private fun PlaylistPage(c: AppConfig, save: Save) {
    // Newly chosen modes join at the end; the rest keep their order.
    MultiChips(DisplayMode.entries, c.playlist.toSet(), { it.label }) { on ->
        save { it.copy(playlist = it.playlist.filter(on::contains) + DisplayMode.entries.filter { m -> m in on && m !in it.playlist }) }
    }
    SectionHeader("Minutes", "How long each mode stays before the next")
    // Changes rotateMinutes only; the per-mode rows below write to modeMinutes instead.
    MinutesRow("Every mode", c.rotateMinutes) { v -> save { it.copy(rotateMinutes = v) } }
    // There is one row per mode in the playlist, showing ScheduleEngine.minutesFor. A change adds
    // or replaces that mode's entry in the modeMinutes map, because map + pair overwrites an
    // existing key. Removing a mode from the playlist does not touch modeMinutes.
    c.playlist.forEach { m ->
        MinutesRow(m.label, ScheduleEngine.minutesFor(c, m)) { v -> save { it.copy(modeMinutes = it.modeMinutes + (m to v)) } }
    }
}

@Composable
private fun MinutesRow(label: String, value: Int, onChange: (Int) -> Unit) {
    // The label takes the remaining width through weight, which keeps the stepper at the right
    // edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        MinutesStepper(value, onChange = onChange)
    }
}

/**
 * A rule's time window as one form: tabs pick which of its [count] fields ([start], [end]) the
 * stepper edits ([index], through [onSelect]); the stepper sets that time within [range] ([onChange]).
 */
@Composable
fun FormFields(
    label: String,
    index: Int,
    range: IntRange,
    count: Int,
    onSelect: (Int) -> Unit,
    onChange: (Int) -> Unit,
    start: Int,
    end: Int,
) {
    // take(count) limits the tabs: a count of 1 shows only Starts, and any count of 2 or more
    // shows both. Index must stay below the resulting size, or fields[index] throws.
    val fields = listOf("Starts" to start, "Ends" to end).take(count)
    // Chips are the field indices, so selecting one hands onSelect 0 for Starts or 1 for Ends.
    ChoiceChips(fields.indices.toList(), index, { fields[it].first }, onSelect)
    // Steps by 15 minutes through the caller's range; the value shown is the selected field's
    // time, formatted by ScheduleEngine.formatMinute.
    StepperRow(label, fields[index].second, range, step = 15, format = { ScheduleEngine.formatMinute(it) }, onChange = onChange)
}

@Composable
private fun SchedulePage(c: AppConfig, save: Save) {
    Note("The first rule that is on and matches the time wins; otherwise the playlist plays.")
    // key(r.id) ties each rule's remembered state (name text, chosen time tab) to that rule.
    // Without it, removing one rule would hand its state to the rule that moves into its position.
    c.schedule.forEach { r ->
        key(r.id) {
            // Replaces the rule with the same id in the config that save passes in, rather than
            // copying the captured r, so edits made meanwhile to other rules are kept.
            val edit: ((ScheduleRule) -> ScheduleRule) -> Unit = { t ->
                save { it.copy(schedule = it.schedule.map { x -> if (x.id == r.id) t(x) else x }) }
            }
            val fmt = ScheduleEngine::formatMinute
            SectionHeader(r.name, "${r.mode.label} · ${fmt(r.startMinute, false)} – ${fmt(r.endMinute, false)}")
            SwitchRow("On", r.enabled) { v -> edit { it.copy(enabled = v) } }
            // The name text is seeded once from r.name; each edit saves the rule's new name.
            TextRow("Name", remember { mutableStateOf(r.name) }) { v -> edit { it.copy(name = v) } }
            ChoiceChips(DisplayMode.entries, r.mode, { it.label }) { m -> edit { it.copy(mode = m) } }
            // Which time tab is open, per rule; plain remember, so it resets to Starts when the
            // activity is recreated or the page is left.
            var field by remember { mutableIntStateOf(0) }
            // The range ends at 23 * 60 + 45 = 1425, the last 15-minute slot of the day. Count 2
            // shows both tabs. onChange writes startMinute when tab 0 is open and endMinute
            // otherwise; for example, 22:00 is saved as 1320.
            FormFieldsContent("Time", field, 0..(23 * 60 + 45), 2, { field = it }, { m ->
                edit { if (field == 0) it.copy(startMinute = m) else it.copy(endMinute = m) }
            }, r.startMinute, r.endMinute)()
            // Days are the numbers 1 to 7 as read by DayOfWeek.of, where 1 is Monday and 7 is
            // Sunday. They are labelled with short names in the device locale, and the chosen set
            // is saved as the rule's days.
            MultiChips((1..7).toList(), r.days.toSet(), { DayOfWeek.of(it).getDisplayName(TextStyle.SHORT, Locale.getDefault()) }) { d ->
                edit { it.copy(days = d) }
            }
            // Removes by id from the latest config, so it matches the rule this block was keyed
            // on.
            Buttons("Remove" to { save { it.copy(schedule = it.schedule.filter { x -> x.id != r.id }) } })
        }
    }
    // Each new rule gets a random UUID as its id, which the key, edit and Remove logic above rely
    // on to tell rules apart. The defaults run from 22 * 60 = 1320 (22:00) to 6 * 60 = 360
    // (06:00), so the start is later than the end.
    Buttons("Add a rule" to {
        save { it.copy(schedule = it.schedule + ScheduleRule(id = UUID.randomUUID().toString(), name = "New rule",
            mode = DisplayMode.SLEEP, startMinute = 22 * 60, endMinute = 6 * 60)) }
    })
}

@Composable
private fun AppearancePage(c: AppConfig, save: Save) {
    val a = c.appearance
    // The theme list comes from a StateFlow, so chips update when ThemeRepository publishes a
    // refreshed list.
    val themes by ThemeRepository.themes.collectAsState()
    val status = remember { mutableStateOf("") }
    // Runs once each time this page enters composition, so switching to another section and back
    // refreshes the themes again.
    LaunchedEffect(Unit) { refreshThemeStatus(status) }
    // When the repository has no themes yet, GALLERY is offered alone; the selection is whatever
    // ThemeRepository.find returns for the saved id.
    ChoiceChips(themes.ifEmpty { listOf(ThemeRepository.GALLERY) }, ThemeRepository.find(a.themeId), { it.name }) { t ->
        save { it.copy(appearance = it.appearance.copy(themeId = t.id)) }
    }
    Note(status.value)
    SectionHeader("Day and night")
    ChoiceChips(DayNight.entries, a.dayNight, { it.label }) { v -> save { it.copy(appearance = it.appearance.copy(dayNight = v)) } }
    SectionHeader("Typeface")
    ChoiceChips(TypefaceChoice.entries, a.typeface, { it.label }) { v -> save { it.copy(appearance = it.appearance.copy(typeface = v)) } }
    SwitchRow("Large text", a.largeText) { v -> save { it.copy(appearance = it.appearance.copy(largeText = v)) } }
    SwitchRow("Use the theme in these settings", a.themeSettings) { v -> save { it.copy(appearance = it.appearance.copy(themeSettings = v)) } }
    SwitchRow("Burn-in protection", c.burnInProtection, "Moves everything a few pixels now and then") { v -> save { it.copy(burnInProtection = v) } }
    // The two steppers appear only while protection is on; their saved values stay as they are
    // while it is off.
    if (c.burnInProtection) {
        StepperRow("Move every", c.burnInProtectionMin, 1..60, format = { "$it min" }) { v -> save { it.copy(burnInProtectionMin = v) } }
        StepperRow("Move up to", c.burnInProtectionPx, 1..40, format = { "$it px" }) { v -> save { it.copy(burnInProtectionPx = v) } }
    }
}

@Composable
private fun PhotosPage(c: AppConfig, save: Save) {
    val p = c.photo
    val ctx = LocalContext.current
    // Wraps a PhotoSettings transform into a full-config transform for save.
    fun photo(t: (PhotoSettings) -> PhotoSettings) = save { it.copy(photo = t(it.photo)) }
    // Checked once when the page enters composition and then only in the permission callback
    // below, so a grant made elsewhere shows up the next time the page is opened.
    var granted by remember { mutableStateOf(LocalPhotoSource.hasMediaPermission(ctx)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The callback's boolean is ignored; the permission is queried again instead.
        granted = LocalPhotoSource.hasMediaPermission(ctx)
    }
    // The grant is made persistable, so LocalPhotoSource can still walk the folder after a restart.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Taken before saving, so every URI stored in folderUris comes with a persisted read
            // grant.
            ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // distinct keeps a folder picked twice from appearing twice.
            photo { it.copy(folderUris = (it.folderUris + uri.toString()).distinct()) }
        }
    }
    // Labels cover every LocalSource entry, so a new entry must be added to this when.
    ChoiceChips(LocalSource.entries, p.source, {
        when (it) {
            LocalSource.LIBRARY -> "Household library"
            LocalSource.ALL_DEVICE_PHOTOS -> "All photos on this device"
            LocalSource.CHOSEN_FOLDERS -> "Chosen folders"
        }
    }) { v -> photo { it.copy(source = v) } }
    // Only the chosen source shows its own controls; settings for the other sources stay saved.
    when (p.source) {
        LocalSource.LIBRARY -> LibrarySettings(p.libraryAlbums) { v -> photo { it.copy(libraryAlbums = v) } }
        LocalSource.ALL_DEVICE_PHOTOS ->
            if (granted) Note("Ambient may read the photos on this device.")
            else Buttons("Allow access to photos" to { ask.launch(LocalPhotoSource.mediaPermission) })
        LocalSource.CHOSEN_FOLDERS -> {
            // Example: a last segment of "primary:DCIM/Camera" displays as "DCIM/Camera"; when
            // there is no last segment, the stored string is shown as it is.
            p.folderUris.forEach { u ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A tree URI ends in "volume:path"; the path is what a person recognises.
                    Text(Uri.parse(u).lastPathSegment?.substringAfter(':') ?: u, Modifier.weight(1f))
                    OutlinedButton({ photo { it.copy(folderUris = it.folderUris - u) } }) { Text("Remove") }
                }
            }
            // Passing null opens the system folder picker without a starting location.
            Buttons("Add a folder" to { pick.launch(null) })
        }
    }
    SectionHeader("Slideshow")
    // Since 5..600 starts at 5, SecondsRow steps by 5 seconds.
    SecondsRow("Each photo", p.intervalSec, 5..600) { v -> photo { it.copy(intervalSec = v) } }
    SwitchRow("Shuffle", p.shuffle) { v -> photo { it.copy(shuffle = v) } }
    SwitchRow("Slow pan and zoom", p.kenBurns) { v -> photo { it.copy(kenBurns = v) } }
    SwitchRow("Fill the screen", p.fillScreen) { v -> photo { it.copy(fillScreen = v) } }
    SwitchRow("Show the clock", p.showClock) { v -> photo { it.copy(showClock = v) } }
}

@Composable
private fun WebPage(c: AppConfig, save: Save) {
    val w = c.web
    // Wraps a WebPhotoSettings transform into a full-config transform.
    fun web(t: (WebPhotoSettings) -> WebPhotoSettings) = save { it.copy(web = t(it.web)) }
    ChoiceChips(WebSource.entries, w.source, { it.label }) { v -> web { it.copy(source = v) } }
    when (w.source) {
        // Each text field exists only in its source's branch, so switching the source away and
        // back re-seeds its text from the saved config.
        WebSource.NASA_IMAGE_LIBRARY -> TextRow("Search NASA images for", remember { mutableStateOf(w.nasaQuery) }) { v -> web { it.copy(nasaQuery = v) } }
        WebSource.CUSTOM_FEED -> TextRow("Feed URL (RSS or JSON)", remember { mutableStateOf(w.feedUrl) }) { v -> web { it.copy(feedUrl = v) } }
        else -> {}
    }
    // Range 5..600 gives steps of 5 seconds.
    SecondsRow("Each photo", w.intervalSec, 5..600) { v -> web { it.copy(intervalSec = v) } }
    SwitchRow("Show captions", w.showCaption) { v -> web { it.copy(showCaption = v) } }
    SwitchRow("Hide captions after a while", w.captionAutoHide) { v -> web { it.copy(captionAutoHide = v) } }
    SwitchRow("Show the clock", w.showClock) { v -> web { it.copy(showClock = v) } }
}

@Composable
private fun AiPage(c: AppConfig, save: Save) {
    val ai = c.ai
    fun art(t: (AiSettings) -> AiSettings) = save { it.copy(ai = t(it.ai)) }
    // The field keeps the raw text while the saved list holds trimmed, non-empty lines; for
    // example, "  sea \n\n hills" saves as ["sea", "hills"].
    TextRow("Prompts, one a line", remember { mutableStateOf(ai.prompts.joinToString("\n")) }, singleLine = false) { v ->
        art { it.copy(prompts = v.lines().map(String::trim).filter(String::isNotEmpty)) }
    }
    TextRow("Style added to every prompt", remember { mutableStateOf(ai.style) }) { v -> art { it.copy(style = v) } }
    // The range starts at 10, so steps are 5 seconds.
    SecondsRow("Each picture", ai.intervalSec, 10..600) { v -> art { it.copy(intervalSec = v) } }
    SwitchRow("Show the prompt", ai.showPrompt) { v -> art { it.copy(showPrompt = v) } }
    SwitchRow("Hide the prompt after a while", ai.captionAutoHide) { v -> art { it.copy(captionAutoHide = v) } }
    SwitchRow("Show the clock", ai.showClock) { v -> art { it.copy(showClock = v) } }
}

@Composable
private fun WeatherPage(c: AppConfig, save: Save) {
    val w = c.weather
    fun weather(t: (WeatherSettings) -> WeatherSettings) = save { it.copy(weather = t(it.weather)) }
    val scope = rememberCoroutineScope()
    // The query, results and note exist only on this page and are never saved; leaving the page
    // clears them.
    val query = remember { mutableStateOf("") }
    var found by remember { mutableStateOf(emptyList<Place>()) }
    var note by remember { mutableStateOf<String?>(null) }
    // it.places - pl removes the first place equal to pl.
    w.places.forEach { pl ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(pl.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            OutlinedButton({ weather { it.copy(places = it.places - pl) } }) { Text("Remove") }
        }
    }
    TextRow("Add a place", query)
    Buttons("Search" to {
        // The search runs in this page's scope, so leaving the page cancels it.
        scope.launch {
            // A successful search replaces found and clears the note unless it came back empty; a
            // failure leaves the previous results and shows the error message.
            runCatching { WeatherRepository.search(query.value) }
                .onSuccess { found = it; note = if (it.isEmpty()) "No place of that name" else null }
                .onFailure { note = "Couldn't search: ${it.message}" }
        }
    })
    // Picking a result appends it to places, then clears both the result list and the query.
    found.forEach { pl ->
        OutlinedButton({ weather { it.copy(places = it.places + pl) }; found = emptyList(); query.value = "" }) { Text(pl.name) }
    }
    note?.let { Note(it) }
    SectionHeader("Units")
    // Only METRIC gets the °C label; every other Units entry reads as °F, mph.
    ChoiceChips(Units.entries, w.units, { if (it == Units.METRIC) "°C, km/h" else "°F, mph" }) { v -> weather { it.copy(units = v) } }
    SectionHeader("Layout")
    ChoiceChips(WeatherLayout.entries, w.layout, { it.label }) { v -> weather { it.copy(layout = v) } }
    // Range 5..300 steps by 5 seconds.
    SecondsRow("Each place", w.cyclePlacesSec, 5..300) { v -> weather { it.copy(cyclePlacesSec = v) } }
    // These toggles show only for the SIMPLE layout; their values are kept under other layouts.
    if (w.layout == WeatherLayout.SIMPLE) {
        SwitchRow("Sun", w.simpleShowSun) { v -> weather { it.copy(simpleShowSun = v) } }
        SwitchRow("City", w.simpleShowCity) { v -> weather { it.copy(simpleShowCity = v) } }
        SwitchRow("High and low", w.simpleShowHighLow) { v -> weather { it.copy(simpleShowHighLow = v) } }
    }
}

@Composable
private fun ClocksPage(c: AppConfig, save: Save) {
    val cl = c.clocks
    fun clocks(t: (WorldClockSettings) -> WorldClockSettings) = save { it.copy(clocks = t(it.clocks)) }
    // Uses the custom name when it is not blank; otherwise the zone ID after its last slash, with
    // underscores as spaces, so "America/New_York" becomes "New York".
    val city = { z: String -> cl.names[z]?.takeIf(String::isNotBlank) ?: z.substringAfterLast('/').replace('_', ' ') }
    // key(z) keeps each zone's remembered name text with that zone when zones are removed.
    cl.zones.forEach { z ->
        key(z) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The label is the zone ID. Clearing the name saves an empty string, which
                    // city treats as no name because of isNotBlank.
                    TextRow(z, remember { mutableStateOf(cl.names[z].orEmpty()) }) { v -> clocks { it.copy(names = it.names + (z to v)) } }
                }
                OutlinedButton({ clocks { it.copy(zones = it.zones - z) } }) { Text("Remove") }
            }
        }
    }
    // Only the typed text is kept here; nothing is saved until a zone button is pressed.
    val query = remember { mutableStateOf("") }
    TextRow("Add a time zone (city or region)", query)
    // Suggestions need at least 2 characters.
    if (query.value.length >= 2) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Spaces become underscores and the match ignores case, so "new york" finds
            // "America/New_York". Matches are sorted and only the first 8 are shown.
            ZoneId.getAvailableZoneIds().filter { query.value.replace(' ', '_').lowercase() in it.lowercase() }.sorted().take(8).forEach { z ->
                OutlinedButton({ clocks { it.copy(zones = it.zones + z) }; query.value = "" }) { Text(z) }
            }
        }
    }
    SectionHeader("Home city", "Shown large as the local time")
    // The options are null (this screen's own zone), then the listed zones, then the current home
    // zone. distinct merges repeats, so a home zone already listed appears once. A null home adds
    // a second null that merges with the first, and a home zone since removed from zones stays
    // selectable.
    ChoiceChips((listOf(null) + cl.zones + cl.home?.timezone).distinct(), cl.home?.timezone, { it?.let(city) ?: "This screen's zone" }) { z ->
        clocks { it.copy(home = z?.let { HomeCity(city(z), z) }) }
    }
    SectionHeader("Layout")
    ChoiceChips(ClockLayout.entries, cl.layout, { it.label }) { v -> clocks { it.copy(layout = v) } }
    SwitchRow("24-hour clock", cl.use24h) { v -> clocks { it.copy(use24h = v) } }
    SwitchRow("Seconds", cl.showSeconds) { v -> clocks { it.copy(showSeconds = v) } }
    SectionHeader("Face")
    // Unlike themes, an empty face list gets no fallback, so no chips are shown.
    val faces by FaceRepository.faces.collectAsState()
    val status = remember { mutableStateOf("") }
    // Same pattern as themes: refreshes on each entry into composition and writes the count
    // message into status.
    LaunchedEffect(Unit) { refreshFaceStatus(status) }
    ChoiceChips(faces, FaceRepository.find(cl.faceId), { it.name }) { f -> clocks { it.copy(faceId = f.id) } }
    Note(status.value)
}

@Composable
private fun TriviaPage(c: AppConfig, save: Save) {
    val t = c.trivia
    fun trivia(f: (TriviaSettings) -> TriviaSettings) = save { it.copy(trivia = f(it.trivia)) }
    // Topics are plain strings shown as they are.
    ChoiceChips(TriviaRepository.TOPICS, t.topic, { it }) { v -> trivia { it.copy(topic = v) } }
    SectionHeader("Difficulty")
    // Labels lowercase the enum name and capitalise its first letter, so a name ABC reads Abc.
    ChoiceChips(Difficulty.entries, t.difficulty, { it.name.lowercase().replaceFirstChar(Char::uppercase) }) { v -> trivia { it.copy(difficulty = v) } }
    SecondsRow("Question", t.questionSec, 5..120) { v -> trivia { it.copy(questionSec = v) } }
    SecondsRow("Answer", t.answerSec, 5..120) { v -> trivia { it.copy(answerSec = v) } }
}

@Composable
private fun PuzzlePage(c: AppConfig, save: Save) {
    val p = c.puzzle
    fun puzzle(f: (PuzzleSettings) -> PuzzleSettings) = save { it.copy(puzzle = f(it.puzzle)) }
    // Whatever set of kinds is ticked is saved as it stands.
    MultiChips(PuzzleKind.entries, p.kinds, { it.label }) { v -> puzzle { it.copy(kinds = v) } }
    SecondsRow("Time to think", p.thinkSec, 5..120) { v -> puzzle { it.copy(thinkSec = v) } }
    SecondsRow("Answer", p.answerSec, 5..120) { v -> puzzle { it.copy(answerSec = v) } }
}

@Composable
private fun LanguagePage(c: AppConfig, save: Save) {
    val l = c.language
    fun language(f: (LanguageSettings) -> LanguageSettings) = save { it.copy(language = f(it.language)) }
    // Every key comes from Vocabulary.languages itself, so getValue always finds an entry for the
    // label.
    ChoiceChips(Vocabulary.languages.keys.toList(), l.language, { Vocabulary.languages.getValue(it).let { g -> "${g.flag} ${g.name}" } }) { v ->
        language { it.copy(language = v) }
    }
    SectionHeader("Style")
    ChoiceChips(LanguageStyle.entries, l.style, { it.label }) { v -> language { it.copy(style = v) } }
    // The range starts below 5, so SecondsRow steps by 1 second here.
    SecondsRow("Answer after", l.revealAfterSec, 1..60) { v -> language { it.copy(revealAfterSec = v) } }
    SecondsRow("Each card", l.cardSec, 5..120) { v -> language { it.copy(cardSec = v) } }
}

@Composable
private fun SleepPage(c: AppConfig, save: Save) {
    ChoiceChips(SleepStyle.entries, c.sleep.style, { it.label }) { v -> save { it.copy(sleep = it.sleep.copy(style = v)) } }
    // Brightness goes from 0 to 0.3 and is shown as a percentage: 0.15 reads 15 %.
    SliderRow("Screen brightness", c.sleep.brightness, 0f..0.3f, { "${(it * 100).roundToInt()} %" }) { v ->
        save { it.copy(sleep = it.sleep.copy(brightness = v)) }
    }
}

@Composable
private fun AlwaysOnPage(c: AppConfig, save: Save) {
    // Both switches copy only their own field of kiosk, leaving the other as it is.
    SwitchRow("Start Ambient when the device starts", c.kiosk.launchOnBoot) { v -> save { it.copy(kiosk = it.kiosk.copy(launchOnBoot = v)) } }
    SwitchRow("Keep the screen on", c.kiosk.keepScreenOn) { v -> save { it.copy(kiosk = it.kiosk.copy(keepScreenOn = v)) } }
    Note("Ambient can also be the screen saver: choose it in the system's display settings.")
}

@Composable
private fun ServicePage(repo: ConfigRepository, c: AppConfig, save: Save) {
    val scope = rememberCoroutineScope()
    // Starts as null until repo.auth emits; until then no screen is marked as this one and the
    // connector note is hidden.
    val auth by repo.auth.collectAsState(null)
    var status by remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf<PairingCode?>(null) }
    val joinCode = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // A counter whose only job is to restart the LaunchedEffect below; joinHousehold and
    // renameScreen bump it after success.
    val reload = remember { mutableIntStateOf(0) }
    var screens by remember { mutableStateOf(emptyList<ScreenInfo>()) }
    // Keyed on the counter, so the screen list is fetched again each time reload changes. On
    // success it also fills the name field with this screen's listed name, but only while the
    // field is blank.
    LaunchedEffect(reload.intValue) {
        runCatching { PhotoService.screens() }
            .onSuccess { list -> screens = list; list.firstOrNull { it.id == auth?.deviceId }?.let { if (name.value.isBlank()) name.value = it.name } }
            .onFailure { status = "Couldn't reach PhotoService: ${it.message}" }
    }
    // Seeded once from the saved override; each edit is saved at once.
    TextRow("PhotoService URL (blank for the default)", remember { mutableStateOf(c.service.urlOverride) }) { v ->
        save { it.copy(service = it.service.copy(urlOverride = v)) }
    }
    auth?.let { Note("Connector for ChatGPT or Claude: ${it.mcpUrl}") }
    status?.let { Note(it) }
    SectionHeader("Add a phone, computer or screen")
    // Fetches in the page scope; errors set status while the previous code stays on screen.
    Buttons("Get a pairing code" to { scope.launch { fetchPairingCode(code) { status = it } } })
    code.value?.let {
        // Groups the code in threes: "123456" shows as "123 456", and a 7-character code ends in a
        // one-character group.
        Text(it.code.chunked(3).joinToString(" "), style = MaterialTheme.typography.headlineMedium)
        Note("Works until ${it.expiresAt} · photos: ${it.uploadUrl}")
    }
    SectionHeader("Join a household", "Enter a code shown on a screen of that household")
    TextRow("Code", joinCode)
    // On success the field is cleared and reload is bumped, which refetches the screen list.
    Buttons("Join" to { scope.launch { joinHousehold(joinCode, { status = it }, reload) } })
    SectionHeader("This screen")
    TextRow("Name", name)
    // Renames using the name field's text, trimmed inside renameScreen.
    Buttons("Rename" to { scope.launch { renameScreen(name, { status = it }, reload) } })
    SectionHeader("Screens")
    // Blank parts are dropped before joining with " · ", so a screen that is not this one and has
    // no platform shows, for example, name · lastSeen.
    screens.forEach { s ->
        Note(listOf(s.name, if (s.id == auth?.deviceId) "this screen" else "", s.platform, s.lastSeen).filter(String::isNotBlank).joinToString(" · "))
    }
}

@Composable
private fun AboutPage(c: AppConfig, save: Save) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Updater publishes its state as a flow, so the status note follows checks started here and
    // elsewhere.
    val state by Updater.state.collectAsState()
    var error by remember { mutableStateOf<String?>(null) }
    Note("Version ${Updater.currentVersion}")
    SwitchRow("Update automatically", c.updates.auto) { v -> save { it.copy(updates = it.updates.copy(auto = v)) } }
    // Clears any earlier error first, so a failure from a previous check does not stay shown.
    Buttons("Check now" to {
        error = null
        // Errors thrown by the check land in error, while the progress messages come from
        // Updater.state.
        scope.launch { runCatching { checkAndInstallUpdate() }.onFailure { error = "Couldn't check: ${it.message}" } }
    })
    Note(
        when (val s = state) {
            Updater.State.Idle -> ""
            is Updater.State.Checking -> s.note
            is Updater.State.UpToDate -> "Up to date · ${s.version}"
            is Updater.State.Downloading -> "Downloading ${s.version}…"
            is Updater.State.Installing -> "Installing ${s.version}…"
            is Updater.State.NeedsUser -> s.message
            is Updater.State.Failed -> s.message
        },
    )
    (state as? Updater.State.NeedsUser)?.let { s -> Buttons("Allow" to { ctx.startActivity(s.intent) }) }
    // Shown below the status note, and only after a failed Check now.
    error?.let { Note(it) }
}

/**
 * Writes the new code into the caller's state, which ServicePage then displays.
 */
private suspend fun fetchPairingCode(
    code: MutableState<PairingCode?>,
    onError: (String) -> Unit,
) {
    // On failure the previous code is kept and only onError runs.
    runCatching { PhotoService.pairingCode() }
        .onSuccess { code.value = it }
        .onFailure { onError("Couldn't get a code: ${it.message}") }
}

/** Joins a household with the entered code, then resets config sync and syncs. */
private suspend fun joinHousehold(
    joinCode: MutableState<String>,
    onStatus: (String) -> Unit,
    reload: MutableState<Int>,
) {
    // The steps run in this order on success: clear the code field, reset config sync, sync, bump
    // reload, then report.
    runCatching { PhotoService.joinHousehold(joinCode.value) }
        .onSuccess {
            // Cleared only on success, so a failed code stays in the field.
            joinCode.value = ""
            // The reset runs before SyncEngine.now(), so the pull starts from a reset config
            // state.
            ConfigSync.reset()
            SyncEngine.now()         // pull the joined household
            // Bumping reload restarts ServicePage's LaunchedEffect, so the screen list reflects
            // the joined household.
            reload.value += 1
            onStatus("Joined. Photos, faces and themes from that household will appear shortly.")
        }
        .onFailure { onStatus("Couldn't join: ${it.message}") }
}

/**
 * Called from ServicePage's scope with that page's name field and reload counter.
 */
private suspend fun renameScreen(
    name: MutableState<String>,
    onStatus: (String) -> Unit,
    reload: MutableState<Int>,
) {
    // Sends the trimmed name. Reload is bumped only on success, so a failure triggers no refetch.
    runCatching { PhotoService.renameScreen(name.value.trim()) }
        .onSuccess { reload.value += 1; onStatus("Renamed") }
        .onFailure { onStatus("Couldn't rename: ${it.message}") }
}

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

/**
 * Manual trigger of an update check via [Updater.checkAndInstall].
 */
private suspend fun checkAndInstallUpdate() {
    // Exceptions from checkAndInstall are not caught here and reach the caller.
    Updater.checkAndInstall()
}
