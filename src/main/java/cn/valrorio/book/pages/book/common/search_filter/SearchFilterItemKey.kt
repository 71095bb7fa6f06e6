/*
 * Builds each row's lazy list key by passing the index and items[index] to key.
 */
package cn.valrorio.book.pages.book.common.search_filter

/** [key] lambda，捕获 [items]。 */
internal class SearchFilterItemKey(
    private val key: (Int, SearchFilterItem) -> Any,
    private val items: List<SearchFilterItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
