/*
 * Generates 300 maths and 300 sequence puzzles from a Random seeded with 42, so a failure repeats
 * the same way. Each answer is checked by solving the prompt again from the integers in it.
 */
package co.v23.ambientframe.content

import androidx.test.ext.junit.runners.AndroidJUnit4
import co.v23.ambientframe.data.PuzzleKind
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Maths and sequences are made on the device, and their answers are right. */
@RunWith(AndroidJUnit4::class)
class PuzzlesTest {
    /**
     * Reads runs of digits in order; a minus sign is not read, so -3 would come out as 3.
     */
    private fun ints(s: String) = Regex("\\d+").findAll(s).map { it.value.toInt() }.toList()

    private fun solve(prompt: String): Int {
        val n = ints(prompt)
        // A prompt with both + and x is taken as a linear equation. For 3x + 4 = 19 the numbers
        // are [3, 4, 19], which gives (19 − 4) / 3 = 5, and the assert checks that it divides
        // evenly. A prompt with none of +, x or × is taken as division.
        return when {
            "+" in prompt && "x" in prompt -> (n[2] - n[1]).also { assertEquals(0, it % n[0]) } / n[0]
            "+" in prompt -> n[0] + n[1]
            "\u00d7" in prompt -> n[0] * n[1]
            else -> n[0] / n[1].also { assertEquals(0, n[0] % it) }
        }
    }

    /** One of the five rules the generator uses holds over the five terms and the answer. */
    private fun follows(t: List<Int>): Boolean {
        val gaps = t.zipWithNext { a, b -> b - a }
        // The rules, in order, are: a constant gap, a constant whole ratio, each term being the
        // next square above the last (1, 4, 9, 16), each term being the sum of the two before it,
        // and gaps growing by one from 1 (1, 2, 4, 7, 11, 16).
        return gaps.distinct().size == 1 ||
            t.zipWithNext { a, b -> b % a == 0 && b / a == t[1] / t[0] }.all { it } ||
            t.zipWithNext { a, b -> b == (Math.sqrt(a.toDouble()).toInt() + 1).let { it * it } }.all { it } ||
            (2 until t.size).all { t[it] == t[it - 1] + t[it - 2] } ||
            gaps.zipWithNext { a, b -> b == a + 1 }.all { it } && gaps[0] == 1
    }

    @Test fun mathsAndSequenceAnswersAreRight() {
        val rnd = Random(42)
        repeat(300) {
            val m = Puzzles.next(setOf(PuzzleKind.MATH), rnd)
            assertEquals(m.prompt, solve(m.prompt).toString(), m.answer)
            val s = Puzzles.next(setOf(PuzzleKind.SEQUENCE), rnd)
            assertTrue(s.prompt + " " + s.answer, follows(ints(s.prompt) + s.answer.toInt()))
        }
    }
}
