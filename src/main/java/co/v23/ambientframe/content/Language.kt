package co.v23.ambientframe.content

/** A language with its vocabulary. */
data class Language(
    val code: String,
    val name: String,
    val flag: String,
    val words: List<Word>,
)
