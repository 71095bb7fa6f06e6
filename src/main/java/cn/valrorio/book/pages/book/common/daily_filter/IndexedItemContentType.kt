package cn.valrorio.book.pages.book.common.daily_filter

// Every item uses the default content type; the item is still looked up by index.
internal class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Reading items[index] makes an out-of-range index throw here, the same as the key lookup.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
