package cn.valrorio.book.pages.book.common.department

internal class IndexedContentTypeFunction<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Every index maps to null, so all items share one content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is read but no content type is assigned
        items[index]
        return null
    }
}
