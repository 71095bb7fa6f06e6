/*
 * Maps a list index to the key of the clue at that position, for index-based lazy-list keys.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

internal class ClueItemKeyFunction(
    private val key: (ClueItemUi) -> Any,
    private val items: List<ClueItemUi>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int) = key(items[index])
}
