/*
 * Builds a list key from an index and the item at that index.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
