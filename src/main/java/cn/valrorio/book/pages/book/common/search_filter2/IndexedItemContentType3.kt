package cn.valrorio.book.pages.book.common.search_filter2

/**
 * Every row in this list has one null content type.
 */
internal class IndexedItemContentType3(
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * The lookup only checks bounds; its value is discarded.
     */
    override fun invoke(index: Int): Any? {
        // All items share the same (null) content type.
        items[index]
        return null
    }
}
