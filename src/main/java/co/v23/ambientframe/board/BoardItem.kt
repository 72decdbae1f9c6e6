/*
 * Holds one board element as a kotlinx.serialization data class in which every property has a
 * default, so decoding input that omits a key gives that default instead of failing; nullable
 * properties stay null and lists stay empty.
 */
package co.v23.ambientframe.board

import kotlinx.serialization.Serializable

/**
 * For example, an item decoded with only an id gets kind note, x and y 0.5, w 0.2, h null, anim
 * none and enter pop.
 */
@Serializable
data class BoardItem(
    val id: String = "",
    val kind: String = "note",
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val w: Float = 0.2f,
    val h: Float? = null,
    val rotate: Float = 0f,
    val z: Float = 0f,
    val anim: String = "none",
    val enter: String = "pop",
    val delay: Float = 0f,
    val until: String? = null,
    val text: String? = null,
    val color: String? = null,
    val textColor: String? = null,
    val font: String? = null,
    val size: Float? = null,
    val align: String? = null,
    val outline: String? = null,
    val shadow: Boolean = false,
    val pin: String? = null,
    val photo: String? = null,
    val frame: String? = null,
    val caption: String? = null,
    val photos: List<String> = emptyList(),
    val album: String? = null,
    val count: Int? = null,
    val layout: String? = null,
    val change: Float? = null,
    val emoji: String? = null,
    val image: String? = null,
    val shape: String? = null,
    val fill: String? = null,
    val stroke: String? = null,
    val palette: List<String> = emptyList(),
    val title: String? = null,
    val items: List<Check> = emptyList(),
    val to: String? = null,
    val label: String? = null,
    val style: String? = null,
) {
    /**
     * One entry of the items list; a missing text decodes as empty and a missing done as false.
     */
    @Serializable
    data class Check(val text: String = "", val done: Boolean = false)
}
