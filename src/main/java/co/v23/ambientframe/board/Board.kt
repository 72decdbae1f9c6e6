package co.v23.ambientframe.board

import kotlinx.serialization.Serializable

/**
 * One board. The Kotlin defaults let the decoder fill in any field
 * that is missing from the decoded data.
 */
@Serializable
data class Board(
    val id: String,
    val name: String = "",
    val background: Background = Background(),
    val items: List<BoardItem> = emptyList(),
    val effect: Effect = Effect(),
    val from: String? = null,
    val until: String? = null,
    val screens: List<String> = emptyList(),
    val seconds: Int = 60,
    val updatedAt: String = ""
) {
    /**
     * Used whole when a board has no background, and its own defaults fill any field missing from
     * a partial one.
     */
    @Serializable
    data class Background(
        val style: String = "cork",
        val color: String = "#C99A6B",
        val image: String? = null,
        val scrim: Float = 0f
    )

    /**
     * A missing effect decodes as kind "none" with amount 0.5.
     */
    @Serializable
    data class Effect(
        val kind: String = "none",
        val amount: Float = 0.5f
    )
}
