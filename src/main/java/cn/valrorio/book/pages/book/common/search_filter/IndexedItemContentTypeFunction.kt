package cn.valrorio.book.pages.book.common.search_filter

/**
 * Content type is always null, so every row is treated as one type.
 */
class IndexedItemContentTypeFunction(
    private val items: List<SearchFilterItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The element is only read; items have no content type.
        items[index]
        // Reading items[index] still fails fast on an out-of-range index.
        return null
    }
}
