/*
 * Runs two looping card modes, trivia and puzzles, and the countdown widgets they share. Each mode
 * starts a LaunchedEffect loop that fetches an item from its repository and switches a phase from
 * ASK to ANSWER after fixed delays. The loop also increments a round counter on every item. The
 * screen keys AnimatedContent on the triple (item, phase, round), so each step of the loop
 * cross-fades to a new card. The countdown widgets hold an Animatable remembered per key, and
 * callers pass keys built from the round so each new card restarts its timers from full.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import co.v23.ambientframe.content.Puzzle
import co.v23.ambientframe.data.PuzzleSettings
import co.v23.ambientframe.data.TriviaSettings
import co.v23.ambientframe.sources.PuzzleRepository
import co.v23.ambientframe.sources.TriviaQuestion
import co.v23.ambientframe.sources.TriviaRepository
import co.v23.ambientframe.theme.Label
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.Rule
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle
import co.v23.ambientframe.ui.CenterMessage
import co.v23.ambientframe.ui.sdp
import kotlin.math.ceil
import kotlinx.coroutines.delay

/**
 * Draws a bar whose width fraction falls linearly from 1 to 0 over durationMs. The Animatable is
 * rebuilt only when key changes, so a new key restarts the bar at full width. When running is
 * false the bar snaps to empty instead of animating.
 */
@Composable
internal fun TimeBar(key: Any, durationMs: Int, running: Boolean) {
    val a = LocalAmbient.current
    val p = remember(key) { Animatable(1f) }
    LaunchedEffect(key, running) {
        if (running) p.animateTo(0f, tween(durationMs, easing = LinearEasing)) else p.snapTo(0f)
    }
    Box(Modifier.fillMaxWidth(p.value).height(sdp(4)).background(a.accent))
}

/**
 * Shows whole seconds left, rounded up so the first frame reads the full count and 1 stays visible
 * until the end. For example, 30000 ms at progress 0.5 shows 15, and at 0.01 shows ceil(0.3) = 1.
 */
@Composable
internal fun SecondsLeft(key: Any, durationMs: Int) {
    val a = LocalAmbient.current
    val p = remember(key) { Animatable(1f) }
    LaunchedEffect(key) { p.animateTo(0f, tween(durationMs, easing = LinearEasing)) }
    Text(
        text = ceil(p.value * durationMs / 1000f).toInt().toString(),
        style = displayStyle(28, FontWeight.Light, a.accent),
    )
}

/**
 * Uses the same rounded-up seconds calculation as SecondsLeft, shown as small grey body text with
 * a prefix.
 */
@Composable
internal fun NextIn(key: Any, durationMs: Int) {
    val a = LocalAmbient.current
    val p = remember(key) { Animatable(1f) }
    LaunchedEffect(key) { p.animateTo(0f, tween(durationMs, easing = LinearEasing)) }
    Text("Next in " + ceil(p.value * durationMs / 1000f).toInt(), style = bodyStyle(12, color = a.grey))
}

/**
 * Stacks a rule, an accent-coloured label and body text in one column.
 */
@Composable
internal fun Caption(label: String, text: String, modifier: Modifier = Modifier) {
    val a = LocalAmbient.current
    Column(modifier) {
        Rule()
        Label(label, color = a.accent, modifier = Modifier.padding(top = sdp(10), bottom = sdp(8)))
        Text(text, style = bodyStyle(16))
    }
}

/**
 * Fills the screen with the surface colour and pins the content to the top-start corner.
 */
@Composable
private fun Poster(content: @Composable () -> Unit) {
    val a = LocalAmbient.current
    Box(Modifier.fillMaxSize().background(a.surface), contentAlignment = Alignment.TopStart) { content() }
}

/* ----------------------------- TRIVIA ----------------------------- */

@Composable
fun TriviaMode(settings: TriviaSettings) {
    // Only topic and difficulty are read as keys here, so a change to any other field reuses the
    // repository built from the earlier settings object.
    val topic = settings.topic
    val difficulty = settings.difficulty
    val repo = remember(topic, difficulty) { TriviaRepository(settings) }
    // Keying q on repo clears the question whenever a new repository is built, which brings back
    // the loading message.
    var q by remember(repo) { mutableStateOf<TriviaQuestion?>(null) }
    var phase by remember { mutableStateOf(Phase.ASK) }
    // The round is not keyed, so it keeps counting across repository and timing changes.
    var round by remember { mutableIntStateOf(0) }

    // Converts seconds to milliseconds after clamping. For example, questionSec 200 becomes 120000
    // and questionSec 3 becomes 5000.
    val askMs = settings.questionSec.coerceIn(5, 120) * 1000
    val answerMs = settings.answerSec.coerceIn(4, 120) * 1000
    // Restarts the loop when the repository or either duration changes. The old loop is cancelled
    // at its next suspension point.
    LaunchedEffect(repo, askMs, answerMs) {
        // Fetches the first question before the loop. Later questions are fetched only after the
        // answer phase ends, so the revealed card stays on screen until next() returns.
        var cur = repo.next()
        while (true) {
            // Incrementing round makes the AnimatedContent state differ even if the repository
            // returns an equal question. That keeps the transition running and changes the
            // round-based keys.
            q = cur; phase = Phase.ASK; round++
            delay(askMs.toLong())
            phase = Phase.ANSWER
            delay(answerMs.toLong())
            cur = repo.next()
        }
    }

    // Copies the delegated state into a local val so it can be smart-cast to non-null.
    val qq = q
    if (qq == null) { CenterMessage("Loading trivia…"); return }

    Poster {
        AnimatedContent(
            targetState = Triple(qq, phase, round),
            transitionSpec = { fadeIn(tween(500)) togetherWith fadeOut(tween(500)) },
            label = "trivia",
        ) { (q, ph, r) ->
            BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = sdp(14), vertical = sdp(10))) {
                with(TriviaBoxContent(ph, q, repo, r, askMs, answerMs, topic)) { Content() }
            }
        }
    }
}

/**
 * Lays the choices out in rows of `columns`. The letter index is r * columns + c, so with 2
 * columns the first cell of row 1 is index 2, shown as "C".
 */
@Composable
internal fun Choices(q: TriviaQuestion, revealed: Boolean, columns: Int) {
    val a = LocalAmbient.current
    Column {
        Rule()
        q.choices.chunked(columns).forEachIndexed { r, row ->
            Row(
                Modifier.fillMaxWidth().padding(top = sdp(if (r == 0) 14 else 10)),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEachIndexed { c, choice ->
                    val idx = r * columns + c
                    // Matching uses string equality with the answer, so every choice equal to it
                    // gets marked.
                    val correct = choice == q.answer
                    // Draws a thin vertical divider before every cell except the first in each
                    // row.
                    if (c > 0) Box(Modifier.width(1.dp).height(sdp(44)).background(a.rule))
                    Column(Modifier.weight(1f).padding(start = if (c == 0) 0.dp else sdp(16), end = sdp(12))) {
                        Text("ABCD"[idx].toString(), style = bodyStyle(11, FontWeight.SemiBold, a.grey))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Once revealed, the correct choice gets an accent square and bold
                            // text, and the other choices turn translucent grey. Before the
                            // reveal, all choices look the same.
                            if (revealed && correct) { Box(Modifier.size(sdp(10)).background(a.accent)); Spacer(Modifier.width(sdp(8))) }
                            Text(
                                choice,
                                style = displayStyle(
                                    22,
                                    if (revealed && correct) FontWeight.Bold else FontWeight.Medium,
                                    if (revealed && !correct) a.grey.copy(alpha = 0.55f) else a.fg,
                                ),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Pads a short last row with weighted spacers so its cells keep the same width as
                // the full rows. For example, 3 choices in 2 columns leave one spacer in the
                // second row.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/* ----------------------------- PUZZLES ----------------------------- */

@Composable
fun PuzzleMode(settings: PuzzleSettings) {
    // None of this state is keyed, so it persists when settings change and the loop restarts.
    var pz by remember { mutableStateOf<Puzzle?>(null) }
    var phase by remember { mutableStateOf(Phase.ASK) }
    var showHint by remember { mutableStateOf(false) }
    var round by remember { mutableIntStateOf(0) }

    // Thinking time is clamped to 5–180 seconds, which allows a longer maximum than the answer
    // time.
    val thinkMs = settings.thinkSec.coerceIn(5, 180) * 1000
    val answerMs = settings.answerSec.coerceIn(4, 120) * 1000
    val repo = remember { PuzzleRepository() }

    val kinds = settings.kinds
    // Restarts the puzzle loop when the kinds or either duration changes. The repository stays the
    // same instance across restarts.
    LaunchedEffect(kinds, thinkMs, answerMs) {
        var cur: Puzzle = repo.next(kinds)
        while (true) {
            pz = cur; phase = Phase.ASK; showHint = false; round++
            delay(thinkMs / 2L)
            showHint = true
            delay(thinkMs - thinkMs / 2L)
            phase = Phase.ANSWER
            delay(answerMs.toLong())
            cur = repo.next(kinds)
        }
    }

    // Draws nothing until the first puzzle arrives; trivia shows a loading message at this point
    // instead.
    val pp = pz ?: return

    Poster {
        AnimatedContent(
            targetState = Triple(pp, phase, round),
            transitionSpec = { fadeIn(tween(500)) togetherWith fadeOut(tween(500)) },
            label = "puzzle",
        ) { (p, ph, r) ->
            Box(Modifier.fillMaxSize().padding(horizontal = sdp(14), vertical = sdp(10))) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Label(p.kind.label)
                        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            when (ph) {
                                // Timer keys come from the round, so each new puzzle's countdown
                                // starts from full.
                                Phase.ASK -> { Label("Solve In"); Spacer(Modifier.width(sdp(10))); SecondsLeft("a$r", thinkMs) }
                                Phase.ANSWER -> NextIn("a$r", answerMs)
                            }
                        }
                        Label("Problem and Answer")
                    }
                    Spacer(Modifier.height(sdp(6)))
                    // The bar always animates, and its length matches the current phase's
                    // duration.
                    TimeBar("b$r", if (ph == Phase.ASK) thinkMs else answerMs, true)
                    Spacer(Modifier.height(sdp(8)))
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        when (ph) {
                            Phase.ASK -> Text(
                                p.prompt,
                                style = displayStyle(22, FontWeight.SemiBold),
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 4,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Phase.ANSWER -> Caption("Answer", p.answer)
                        }
                    }
                    Spacer(Modifier.height(sdp(8)))
                    Row(modifier = Modifier.fillMaxWidth().padding(end = sdp(4)), verticalAlignment = Alignment.Bottom) {
                        Caption(
                            "Hint",
                            text = if (showHint) (p.hint ?: "Give it a go!") else "…",
                            modifier = Modifier.weight(1f).padding(end = sdp(16)),
                        )
                        // The time text appears only when the puzzle has one, drawn in the
                        // puzzle's own accent colour.
                        if (p.time != null) Text(
                            p.time,
                            style = displayStyle(24, FontWeight.Bold, p.accent),
                            modifier = Modifier.padding(bottom = sdp(18)),
                        )
                    }
                }
            }
        }
    }
}
