/*
 * Adapts a key function over index and item into an index-only lookup; an index outside items
 * throws.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal class SelectedFilterKeyProvider(
    private val key: (index: Int, item: ShenpiSelectedFilterItem) -> Any,
    private val items: List<ShenpiSelectedFilterItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
