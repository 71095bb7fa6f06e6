/*
 * Adapts a per-clue content-type selector to the index-based form a lazy list expects, by looking
 * up items[index].
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

internal class ClueItemContentTypeFunction(
    private val contentType: (ClueItemUi) -> Any?,
    private val items: List<ClueItemUi>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
