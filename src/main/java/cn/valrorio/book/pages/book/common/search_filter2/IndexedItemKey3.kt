/*
 * Turns an index-and-item key function into an index-only key lookup over items.
 */
package cn.valrorio.book.pages.book.common.search_filter2

internal class IndexedItemKey3(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
