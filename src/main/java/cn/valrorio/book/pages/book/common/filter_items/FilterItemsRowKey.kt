/*
 * Turns an (index, row) key function into an index-only one by looking up the row in items.
 */
package cn.valrorio.book.pages.book.common.filter_items

internal class FilterItemsRowKey(
    private val key: (Int, FilterItemsRow) -> Any,
    private val items: List<FilterItemsRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
