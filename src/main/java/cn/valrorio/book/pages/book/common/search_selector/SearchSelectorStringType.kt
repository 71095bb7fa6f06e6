package cn.valrorio.book.pages.book.common.search_selector

/**
 * Reports a null content type for every index.
 */
internal class SearchSelectorStringType(
    private val items: List<String>,
    ) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // All items share the default (null) content type.
        items[index]
        return null
    }
}
