package cn.valrorio.book.pages.book.common.search_filter2

/**
 * Content-type lambda for a lazy list where every row has the same layout.
 */
internal class IndexedItemContentType1(
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * The item is read only for its bounds check, so a bad index throws here as it would for the
     * key.
     */
    override fun invoke(index: Int): Any? {
        // All items share the same (null) content type.
        items[index]
        return null
    }
}
