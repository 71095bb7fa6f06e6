package cn.valrorio.book.pages.book.common.search_filter2

/**
 * Every row in this list has one null content type.
 */
internal class IndexedItemContentType2(
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * items[index] is evaluated only to fail fast on an index out of range.
     */
    override fun invoke(index: Int): Any? {
        // All items share the same (null) content type.
        items[index]
        return null
    }
}
