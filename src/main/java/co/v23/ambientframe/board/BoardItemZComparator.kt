package co.v23.ambientframe.board

/** Orders board items by ascending z. */
class BoardItemZComparator : Comparator<BoardItem> {
    /**
     * Ties return 0, so a stable sort keeps equal-z items in input order.
     */
    override fun compare(a: BoardItem, b: BoardItem): Int = compareValues(a.z, b.z)
}
