/*
 * Draws one Trivia box for the current round. The layout depends on the round's phase and on the
 * box's shape. Content reads the box's width and height to pick a wide or a tall layout. It then
 * stacks the header, the time bar, a flexible middle area, the choices and an optional offline
 * note. In the ASK phase the question fills the middle area. In the ANSWER phase the question
 * shrinks to grey body text, and the answer and fun fact take that space instead.
 */
package co.v23.ambientframe.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import co.v23.ambientframe.sources.TriviaQuestion
import co.v23.ambientframe.sources.TriviaRepository
import co.v23.ambientframe.theme.Label
import co.v23.ambientframe.theme.LocalAmbient
import co.v23.ambientframe.theme.bodyStyle
import co.v23.ambientframe.theme.displayStyle
import co.v23.ambientframe.ui.FitText
import co.v23.ambientframe.ui.sdp

/** One box's content in a Trivia round: a header with the countdown, the question (then its
 *  answer and fun fact, once the round reveals) and the choices. */
internal class TriviaBoxContent(
    private val phase: Phase,
    private val question: TriviaQuestion,
    private val repository: TriviaRepository,
    private val round: Int,
    private val askMs: Int,
    private val answerMs: Int,
    private val topic: String,
) {

    @Composable
    fun BoxWithConstraintsScope.Content() {
        // A box counts as wide only if its width is strictly greater than its height, so a square
        // box uses the tall layout. For example, an 800×480 box gets the side-by-side answer and
        // passes 4 instead of 2 to Choices.
        val wide = maxWidth > maxHeight
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The question's own category is shown unless it is the generic "Trivia". In that
                // case the topic is shown, so the header never reads "Trivia — Trivia".
                Label("Trivia — ${if (question.category != "Trivia") question.category else topic}")
                // In ASK the header counts down the ask time. In any other phase it counts down to
                // the next round using answerMs.
                if (phase == Phase.ASK) SecondsLeft(round, askMs) else NextIn(round, answerMs)
            }
            Spacer(Modifier.height(6.sdp()))
            // The key includes the round number, so it differs every round. The duration passed
            // matches the phase shown in the header.
            TimeBar("b$round", if (phase == Phase.ASK) askMs else answerMs, true)

            // The right answer is only marked once the round is in its answer phase.
            val reveal = phase == Phase.ANSWER
            if (phase == Phase.ASK) {
                // Only weighted children share the space that is left. The header, the time bar
                // and the choices are measured first, and the question gets whatever height
                // remains.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    FitText(
                        question.question,
                        displayStyle(56),
                        Modifier.fillMaxWidth(0.88f).fillMaxHeight(),
                        maxLines = 5,
                    )
                }
            } else {
                Text(
                    question.question,
                    modifier = Modifier.padding(top = 14.sdp()),
                    style = bodyStyle(16, color = LocalAmbient.current.grey)
                )
                // With only one weighted child, a Row gives that child all the remaining width. So
                // when there is no fun fact, the answer fills the row instead of stopping at 60
                // percent.
                if (wide) {
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FitText(
                            question.answer,
                            displayStyle(96),
                            Modifier.weight(0.6f).fillMaxHeight(),
                            maxLines = 3,
                        )
                        Spacer(Modifier.width(32.sdp()))
                        question.funFact?.let { Caption("Did you know", it, Modifier.weight(0.4f)) }
                    }
                } else {
                    Column(
                        Modifier.weight(1f).fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        FitText(
                            question.answer,
                            displayStyle(72),
                            Modifier.fillMaxWidth().weight(1f, fill = false),
                            maxLines = 3,
                        )
                        Spacer(Modifier.height(20.sdp()))
                        question.funFact?.let { Caption("Did you know", it) }
                    }
                }
            }
            // Choices gets reveal, so the correct choice is only marked in the answer phase.
            Choices(question, reveal, if (wide) 4 else 2)
            // The note appears only when the repository reports a reason. A null result adds
            // nothing.
            repository.getOfflineReason()?.let { reason ->
                Text(
                    text = reason,
                    modifier = Modifier.padding(top = 6.sdp()),
                    style = bodyStyle(9, color = LocalAmbient.current.grey)
                )
            }
        }
    }
}
