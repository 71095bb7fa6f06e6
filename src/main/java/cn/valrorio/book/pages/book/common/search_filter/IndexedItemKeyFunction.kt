/*
 * Turns a key function taking both index and item into an index-only lookup over a fixed item
 * list.
 */
package cn.valrorio.book.pages.book.common.search_filter

class IndexedItemKeyFunction(
    private val key: ((Int, SearchFilterItem) -> Any),
    private val items: List<SearchFilterItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
