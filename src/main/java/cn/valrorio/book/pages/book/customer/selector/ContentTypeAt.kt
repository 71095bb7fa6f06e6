package cn.valrorio.book.pages.book.customer.selector

// Maps a list index to the content type of the item at that index
internal class ContentTypeAt(
    private val contentType: (SelectorMember) -> Any?,
    private val items: List<SelectorMember>
) : (Int) -> Any? {
    /**
     * Like KeyAt, index must be within items or this throws.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
