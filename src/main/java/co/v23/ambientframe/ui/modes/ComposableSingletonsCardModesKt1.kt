package co.v23.ambientframe.ui.modes

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

import co.v23.ambientframe.content.Word

/** Content lambda of the word card's animated content. */
internal val cardModesWordFront = @Composable { _: AnimatedContentScope, w: Word ->
    WordFront(w)
}
