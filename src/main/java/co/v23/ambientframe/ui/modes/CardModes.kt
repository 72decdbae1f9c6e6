/*
 * Renders two full-screen ambient modes: a language card page and a bedside clock. LanguageMode
 * resolves the chosen vocabulary language, then either shows a daily word or runs a coroutine loop
 * that deals a flashcard, hides its meaning, and reveals it after a delay. Both language styles
 * share LanguagePage for the header and centred body, with WordFront drawing the word and WordBack
 * drawing meaning and example. SleepMode either draws plain black or places a dimmed time at a
 * position derived from the current minute.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import co.v23.ambientframe.content.Vocabulary
import co.v23.ambientframe.content.Word
import co.v23.ambientframe.data.LanguageSettings
import co.v23.ambientframe.data.LanguageStyle
import co.v23.ambientframe.data.SleepSettings
import co.v23.ambientframe.data.SleepStyle
import co.v23.ambientframe.sources.VocabDecks
import co.v23.ambientframe.theme.Label
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.Rule
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle
import co.v23.ambientframe.ui.FitText
import co.v23.ambientframe.ui.rememberNow
import co.v23.ambientframe.ui.sdp
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import kotlinx.coroutines.delay

/** LANGUAGE — Word of the day and Flashcards (recall, then reveal). */
@Composable
fun LanguageMode(settings: LanguageSettings) {
    val t = LocalAmbient.current
    // An unknown language key falls back to the first entry in the vocabulary map; an empty map
    // would make first() throw.
    val lang = Vocabulary.languages[settings.language] ?: Vocabulary.languages.values.first()

    when (settings.style) {
        LanguageStyle.WORD_OF_THE_DAY -> {
            val today = rememberNow(60_000).toLocalDate()
            val local = Vocabulary.wordOfTheDay(lang, today)
            // The card first shows the word computed locally, so something appears at once; the
            // VocabDecks result then replaces it. The producer restarts whenever lang or today
            // changes.
            val word by produceState(initialValue = local, lang, today) {
                value = VocabDecks.wordOfTheDay(lang, today)
            }
            LanguagePage(lang.name + " \u2014 Word of the day",
                today.format(DateTimeFormatter.ofPattern("EEEE d MMMM"))) {
                WordFront(word)
                Spacer(Modifier.height(28.sdp))
                WordBack(word)
            }
        }

        LanguageStyle.FLASHCARDS -> {
            // Keyed on lang, so a language change resets the initial card. The effect below
            // replaces it as soon as it starts.
            var word by remember(lang) { mutableStateOf(lang.words.first()) }
            var revealed by remember { mutableStateOf(false) }

            // A change to any key cancels this loop and starts a new one, dealing a fresh hidden
            // card.
            LaunchedEffect(lang, settings.revealAfterSec, settings.cardSec) {
                while (true) {
                    word = VocabDecks.nextCard(lang)
                    revealed = false
                    delay(settings.revealAfterSec * 1000L)
                    revealed = true
                    // The revealed phase lasts whatever remains of cardSec, but at least 3
                    // seconds. With cardSec 20 and revealAfterSec 8 the meaning shows for 12 s;
                    // with cardSec 10 and revealAfterSec 8 the remainder of 2 is raised to 3.
                    delay((settings.cardSec - settings.revealAfterSec).coerceAtLeast(3) * 1000L)
                }
            }

            LanguagePage(lang.name + " \u2014 Flashcards", null) {
                // Keyed on the word itself, so each new card cross-fades over 500 ms, while the
                // meaning below fades separately on the revealed flag.
                AnimatedContent(
                    targetState = word,
                    transitionSpec = {
                        fadeIn(tween(500)) togetherWith fadeOut(tween(500))
                    },
                    label = "word",
                    content = wordFrontContent,
                )
                Spacer(Modifier.height(28.sdp))
                AnimatedVisibility(
                    visible = revealed,
                    enter = fadeIn(tween(700)),
                    exit = fadeOut(tween(300)),
                ) {
                    WordBack(word)
                }
                // While the meaning is hidden, this blank body-style line still occupies a row
                // under the word.
                if (!revealed) {
                    Text(" ", style = bodyStyle(16, color = t.grey))
                }
            }
        }
    }
}

@Composable
private fun LanguagePage(
    title: String, sub: String?, content: @Composable () -> Unit,
) {
    val t = LocalAmbient.current
    Column(
        Modifier
            .fillMaxSize()
            .background(t.surface)
            .padding(horizontal = 40.sdp, vertical = 30.sdp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Label(title)
            sub?.let { Text(it, style = bodyStyle(12, color = t.grey)) }
        }
        // weight(1f) gives this column all the height left below the header row, and the content
        // is centred vertically within it at 90% of the page width.
        Column(
            Modifier.weight(1f).fillMaxWidth(0.9f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/** Content lambda of the word card's animated content. */
private val wordFrontContent = @Composable { _: AnimatedContentScope, w: Word ->
    WordFront(w)
}

/**
 * Draws the word with FitText in up to two lines. The reading line appears only when the word has
 * one.
 */
@Composable
private fun WordFront(word: Word) {
    val t = LocalAmbient.current
    Column {
        // A long word may shrink rather than be clipped at the card edge.
        FitText(
            text = word.word,
            style = displayStyle(104),
            modifier = Modifier.fillMaxWidth(),
            maxLines = 2,
        )
        word.reading?.let {
            Text(
                it, style = bodyStyle(20, color = t.grey),
                modifier = Modifier.padding(top = 6.sdp)
            )
        }
    }
}

/**
 * Draws a rule, then the meaning, the example sentence and the example's translation in grey. The
 * flashcard loop fades this block in only on reveal.
 */
@Composable
private fun WordBack(word: Word) {
    val t = LocalAmbient.current
    Column {
        Rule()
        Text(word.meaning, style = displayStyle(30),
            modifier = Modifier.padding(top = 14.sdp))
        Text(word.example, style = bodyStyle(18),
            modifier = Modifier.padding(top = 14.sdp))
        Text(word.exampleMeaning, style = bodyStyle(15, color = t.grey))
    }
}

// ───────────────────────────────────────────────────────────── Sleep ─────────────

/** The bedside hour. [SleepStyle.BLACK] shows a plain black screen; otherwise
 *  the time moves to a new random spot on black once a minute. */
@Composable
fun SleepMode(settings: SleepSettings, use24h: Boolean) {
    // The black style returns before reading the clock, so nothing else is drawn or scheduled.
    if (settings.style == SleepStyle.BLACK) {
        Box(Modifier.fillMaxSize().background(Color.Black))
        return
    }
    val t = LocalAmbient.current
    val now = rememberNow(60_000)

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Seeded by the minute of the day, so the position changes once a minute.
        val minuteSeed = now.hour * 60 + now.minute
        // The same seed always yields the same sequence, so the spot is fixed for a given minute.
        // For example, 7:05 gives seed 425. x draws first and y second from this generator.
        val r = remember(minuteSeed) { Random(minuteSeed) }
        // Each fraction falls in 0.2 to 0.8, keeping the time away from the screen edges.
        val x = remember(now.minute) { 0.2f + r.nextFloat() * 0.6f }
        val y = remember(now.minute) { 0.2f + r.nextFloat() * 0.6f }
        // The 12-hour pattern carries no AM/PM marker.
        val text = now.format(DateTimeFormatter.ofPattern(if (use24h) "HH:mm" else "h:mm"))

        Text(
            text,
            style = displayStyle(64, FontWeight.Light, t.grey.copy(alpha = 0.45f)),
            modifier = Modifier.graphicsLayer {
                // Scaling the free space by the fraction keeps the text on screen. With a width of
                // 1000 px, text 200 px wide and x of 0.5, the shift is 400 px.
                translationX = (constraints.maxWidth - size.width) * x
                translationY = (constraints.maxHeight - size.height) * y
            },
        )
    }
}
