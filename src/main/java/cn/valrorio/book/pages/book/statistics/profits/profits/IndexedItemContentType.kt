/*
 * Returns null as the content type for every index, but reads items[index] first, so an
 * out-of-range index still throws.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

private class IndexedItemContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
