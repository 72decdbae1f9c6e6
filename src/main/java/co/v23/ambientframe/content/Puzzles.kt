/*
 * Builds short puzzles on the device whose expected answer is a string the player can type. next
 * picks a kind from the requested set and hands off to a generator for arithmetic, number
 * sequences or word scrambles, or draws a riddle from a fixed bank. Every number and choice comes
 * from the Random passed in, so the same seeded Random and the same set give the same puzzle. Each
 * result is a Puzzle built from kind, prompt, answer and, for most kinds, a hint and an
 * explanation. The riddle and word banks are private lists at the end of the object.
 */
package co.v23.ambientframe.content

import co.v23.ambientframe.data.PuzzleKind
import kotlin.random.Random

/**
 * On-device puzzle generator. Deterministic given a [Random], always solvable,
 * always answerable by typing.
 */
object Puzzles {

    /**
     * Picks the kind uniformly from the set with the given Random, then lets that kind's generator
     * consume further draws from the same Random.
     */
    fun next(kinds: Set<PuzzleKind>, rnd: Random = Random.Default): Puzzle {
        // An empty selection means any kind may be picked.
        val k = kinds.ifEmpty { PuzzleKind.entries.toSet() }.random(rnd)
        return when (k) {
            PuzzleKind.MATH -> math(rnd)
            PuzzleKind.SEQUENCE -> sequence(rnd)
            PuzzleKind.SCRAMBLE -> scramble(rnd)
            PuzzleKind.RIDDLE -> {
                // Each riddle entry is a question, answer and explanation triple; no hint is
                // passed, so the riddle Puzzle takes whatever default its constructor gives.
                val (q, a, why) = RIDDLES.random(rnd)
                Puzzle(k, q, a, explanation = why)
            }
        }
    }

    /**
     * Draws a word and its meaning from the bank and delegates to scrambleOf so both use the same
     * Random.
     */
    private fun scramble(rnd: Random): Puzzle {
        val (word, meaning) = SCRAMBLE_WORDS.random(rnd)
        return scrambleOf(word, meaning, rnd)
    }

    /** Scramble puzzle for the given word; the letters are reshuffled until they differ from the word. */
    fun scrambleOf(word: String, meaning: String, rnd: Random = Random.Default): Puzzle {
        var mixed: String
        // The loop ends only when a shuffle differs from the original, so the word must contain at
        // least two different letters.
        do { mixed = word.toList().shuffled(rnd).joinToString("") } while (mixed == word)
        // For "planet" the prompt might read "T E P L A N", the answer is "PLANET", the hint is
        // "Starts with P" and the explanation begins "Planet:".
        return Puzzle(
            PuzzleKind.SCRAMBLE,
            "Unscramble:\n${mixed.uppercase().toList().joinToString(" ")}",
            word.uppercase(),
            "Starts with ${word.first().uppercaseChar()}",
            "${word.replaceFirstChar { it.uppercase() }}: $meaning.",
        )
    }

    /**
     * nextInt(4) chooses one of four templates with equal odds; every nextInt(from, until) below
     * excludes its upper bound.
     */
    private fun math(rnd: Random): Puzzle = when (rnd.nextInt(4)) {
        0 -> {
            // Both addends fall in 12..98. With a=47 and b=36, the explanation adds the tens 30 to
            // get 77, then adds 6 to get 83.
            val a = rnd.nextInt(12, 99); val b = rnd.nextInt(12, 99)
            Puzzle(PuzzleKind.MATH, "$a + $b = ?", "${a + b}",
                "Add the tens first", "$a + ${b / 10 * 10} = ${a + b / 10 * 10}, then + ${b % 10} = ${a + b}.")
        }
        1 -> {
            // Both factors fall in 6..18. With b=13 the split is 6 + 7, and for a=8 the partial
            // products are 48 and 56, giving 104.
            val a = rnd.nextInt(6, 19); val b = rnd.nextInt(6, 19)
            Puzzle(PuzzleKind.MATH, "$a \u00d7 $b = ?", "${a * b}",
                "Split $b into ${b / 2} + ${b - b / 2}", "$a \u00d7 ${b / 2} = ${a * (b / 2)} and $a \u00d7 ${b - b / 2} = ${a * (b - b / 2)}; together ${a * b}.")
        }
        2 -> {
            // The dividend is built as b × r, so the division is always exact. With b=7 and r=9
            // the prompt is "63 ÷ 7 = ?" and the answer is 9.
            val b = rnd.nextInt(3, 13); val r = rnd.nextInt(4, 25)
            Puzzle(PuzzleKind.MATH, "${b * r} \u00f7 $b = ?", "$r",
                "What times $b makes ${b * r}?", "$b \u00d7 $r = ${b * r}, so ${b * r} \u00f7 $b = $r.")
        }
        else -> {
            // The equation is built from a chosen x, so the solution is a whole number. With x=5,
            // m=3 and c=4 the prompt is "3x + 4 = 19".
            val x = rnd.nextInt(2, 15); val m = rnd.nextInt(2, 9); val c = rnd.nextInt(1, 30)
            Puzzle(PuzzleKind.MATH, "${m}x + $c = ${m * x + c}\nx = ?", "$x",
                "Subtract $c from both sides", "${m * x + c} \u2212 $c = ${m * x}, and ${m * x} \u00f7 $m = $x.")
        }
    }

    private fun sequence(rnd: Random): Puzzle {
        // Holds five shown terms, the expected next term, a hint and an explanation for one of the
        // five patterns picked below.
        data class Seq(val terms: List<Int>, val next: Int, val hint: String, val why: String)

        val s = when (rnd.nextInt(5)) {
            0 -> { // arithmetic
                val a = rnd.nextInt(1, 20); val d = rnd.nextInt(2, 12)
                // With a=3 and d=4 the terms are 3, 7, 11, 15, 19, and the answer is 23.
                val terms = (0..4).map { a + it * d }
                Seq(terms, a + 5 * d, "The gap never changes",
                    "Each number is $d more than the one before. A sequence with a constant gap is called arithmetic.")
            }
            1 -> { // geometric
                val a = rnd.nextInt(1, 5); val r = rnd.nextInt(2, 4)
                // The start falls in 1..4 and the ratio in 2..3, so the largest possible answer is
                // 4 × 3^5 = 972. With a=2 and r=3 the answer is 486.
                val terms = (0..4).map { a * pow(r, it) }
                Seq(terms, a * pow(r, 5), "Each step multiplies",
                    "Each number is $r times the one before. That's a geometric sequence.")
            }
            2 -> { // square numbers
                val n = rnd.nextInt(1, 6)
                // Shows the squares of n through n+4 and asks for (n+5)². With n=3 the terms are 9
                // through 49, and the answer is 64.
                val terms = (n..n + 4).map { it * it }
                Seq(terms, (n + 5) * (n + 5), "Think n \u00d7 n",
                    "These are square numbers: ${n + 5} \u00d7 ${n + 5} = ${(n + 5) * (n + 5)}.")
            }
            3 -> { // fibonacci-like
                // b is at least a. The four appends extend the list to six entries; the first five
                // are shown and the sixth is the answer. With 2 and 3 the terms are 2, 3, 5, 8,
                // 13, and the answer is 21.
                val a = rnd.nextInt(1, 4); val b = rnd.nextInt(a, a + 4)
                val seq = mutableListOf(a, b)
                repeat(4) { seq += seq[seq.size - 1] + seq[seq.size - 2] }
                val terms = seq.take(5)
                Seq(terms, seq[5], "Look at the two before",
                    "Each number is the sum of the previous two (${seq[3]} + ${seq[4]} = ${seq[5]}), like the Fibonacci sequence.")
            }
            else -> { // plus one, then plus two, ...
                // The five appends add 1 through 5 in turn. With a=4 the terms are 4, 5, 7, 10,
                // 14, and the answer is 19, which matches the fixed explanation text.
                val a = rnd.nextInt(1, 10)
                val seq = mutableListOf(a)
                var inc = 1
                repeat(5) { seq += seq.last() + inc; inc++ }
                Seq(seq.take(5), seq[5], "Watch the gaps",
                    "The gaps grow by one each time: +1, +2, +3, +4, then +5.")
            }
        }
        // The terms are joined with a comma and two spaces and followed by "?". The answer is the
        // next term as a decimal string.
        return Puzzle(PuzzleKind.SEQUENCE,
            "What comes next?\n${s.terms.joinToString(",  ")},  ?",
            "${s.next}", s.hint, s.why)
    }

    /**
     * Computes an integer power by repeated multiplication; e=0 returns 1, which makes the
     * geometric sequence start at a.
     */
    private fun pow(b: Int, e: Int): Int {
        var r = 1; repeat(e) { r *= b }; return r
    }

    // ---- Content banks -------------------------------------------------

    /** riddle, answer, why */
    private val RIDDLES: List<Triple<String, String, String>> = listOf(
        Triple("What has keys but can't open locks?", "A piano", "Its keys make music instead of opening doors."),
        Triple("What gets wetter the more it dries?", "A towel", "It dries you by soaking up the water."),
        Triple("What has a neck but no head?", "A bottle", "The narrow top of a bottle is called its neck."),
        Triple("What can travel around the world while staying in a corner?", "A stamp", "It sits in the corner of an envelope that travels."),
        Triple("What has many teeth but can't bite?", "A comb", "The thin prongs of a comb are called teeth."),
        Triple("The more of this there is, the less you see. What is it?", "Darkness", "More darkness means less light to see by."),
        Triple("What goes up but never comes down?", "Your age", "Every birthday it only goes one way."),
        Triple("What has one eye but can't see?", "A needle", "The hole you thread is called its eye."),
        Triple("What can you catch but not throw?", "A cold", "You 'catch' a cold, but you can't throw one back."),
        Triple("What has hands but can't clap?", "A clock", "Its hour and minute pointers are called hands."),
        Triple("What building has the most stories?", "A library", "It's full of stories, not floors."),
        Triple("What is full of holes but still holds water?", "A sponge", "Its holes trap water instead of letting it out."),
        Triple("What runs but never walks, has a mouth but never talks?", "A river", "Rivers run, and where one meets the sea is its mouth."),
        Triple("What can you break, even if you never pick it up or touch it?", "A promise", "You break a promise by not keeping your word."),
        Triple("I'm tall when I'm young and short when I'm old. What am I?", "A candle", "A candle burns down as it gets older."),
        Triple("What month of the year has 28 days?", "All of them", "Every month has at least 28 days."),
        Triple("What belongs to you, but others use it more than you do?", "Your name", "People say your name far more often than you do."),
        Triple("What has a head and a tail but no body?", "A coin", "The two sides of a coin are heads and tails."),
        Triple("If you have me, you want to share me. If you share me, you don't have me. What am I?", "A secret", "Once it's shared, it's no longer a secret."),
        Triple("What comes once in a minute, twice in a moment, but never in a thousand years?", "The letter M", "Count the letter M in each phrase."),
    )

    /** word, meaning */
    private val SCRAMBLE_WORDS: List<Pair<String, String>> = listOf(
        "planet" to "a large body that orbits a star",
        "garden" to "a piece of ground where plants are grown",
        "window" to "an opening in a wall that lets in light",
        "castle" to "a large fortified building from the Middle Ages",
        "rocket" to "a vehicle pushed by burning fuel, used to reach space",
        "bridge" to "a structure that carries a path over an obstacle",
        "silver" to "a shiny grey-white precious metal",
        "jungle" to "a thick tropical forest",
        "breeze" to "a gentle wind",
        "candle" to "wax around a wick that burns to give light",
        "mirror" to "a surface that reflects an image",
        "pencil" to "a writing tool with a graphite core",
        "orange" to "a citrus fruit, and the colour named after it",
        "violin" to "a four-string instrument played with a bow",
        "dragon" to "a winged, fire-breathing creature of legend",
        "harbor" to "a sheltered place where ships can dock",
        "meadow" to "a field of grass and wildflowers",
        "lantern" to "a portable lamp with a protective case",
        "puzzle" to "a game or problem that tests ingenuity",
        "galaxy" to "a huge system of stars, gas and dust",
    )
}
