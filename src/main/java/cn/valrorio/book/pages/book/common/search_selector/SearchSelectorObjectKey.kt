/*
 * Turns a key function of index and item into an index-only function by looking the item up in
 * items.
 */
package cn.valrorio.book.pages.book.common.search_selector

internal class SearchSelectorObjectKey(
    private val key: (Int, SearchSelectorObjectItem) -> Any,
    private val items: List<SearchSelectorObjectItem>,
    ) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
