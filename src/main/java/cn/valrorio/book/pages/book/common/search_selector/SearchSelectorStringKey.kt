/*
 * Adapts a key function of index and string into an index-only function over items.
 */
package cn.valrorio.book.pages.book.common.search_selector

internal class SearchSelectorStringKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
    ) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
