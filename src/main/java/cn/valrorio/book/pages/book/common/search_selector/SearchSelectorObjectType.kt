package cn.valrorio.book.pages.book.common.search_selector

/**
 * Reports a content type per index for the lazy list.
 */
internal class SearchSelectorObjectType(
    private val items: List<SearchSelectorObjectItem>,
    ) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // All items share the default (null) content type.
        items[index]
        return null
    }
}
