package co.v23.ambientframe.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Displays [text] in [style], shrinking the font in 8% steps until every word
 * fits on a single line at the box's full width and the whole text fits within
 * the given bounds. Falls back to [minSize] when no larger size fits.
 */
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = 4,
    minSize: TextUnit = 18.sp,
    contentAlignment: Alignment = Alignment.CenterStart,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier, contentAlignment = contentAlignment) {
        val maxW = constraints.maxWidth
        // Unbounded height imposes no height limit, so only the line count can reject a size.
        val maxH = if (constraints.hasBoundedHeight) constraints.maxHeight else Int.MAX_VALUE
        val fontSize = remember(text, style, maxW, maxH, maxLines) {
            // Blank or empty text yields no words, so the word check passes trivially.
            val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            val minPx = with(density) { minSize.toPx() }
            var size = style.fontSize
            var fitted = minSize
            // Sizes are compared in pixels. If the style starts at or below minSize, the loop
            // never runs and minSize is used.
            while (with(density) { size.toPx() } > minPx) {
                val st = style.copy(fontSize = size)
                // every word must fit on one line without wrapping/mid-word breaks
                val wordsFit = words.all { w ->
                    measurer.measure(w, style = st, softWrap = false, maxLines = 1)
                        .size.width <= maxW
                }
                if (wordsFit) {
                    val laid = measurer.measure(text, style = st,
                        constraints = Constraints(maxWidth = maxW))
                    // A size is kept only if it stays within maxLines and fits the available
                    // height.
                    if (laid.lineCount <= maxLines && laid.size.height <= maxH) {
                        fitted = size
                        break
                    }
                }
                // Geometric shrink, e.g. 32sp becomes 29.44sp, then about 27.08sp.
                size = size * 0.92f
            }
            fitted
        }
        // Allow a couple of extra lines rather than clipping.
        Text(
            text = text,
            style = style.copy(fontSize = fontSize),
            maxLines = maxLines + 2,
        )
    }
}
