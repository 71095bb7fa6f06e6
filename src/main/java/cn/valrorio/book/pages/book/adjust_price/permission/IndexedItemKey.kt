/*
 * Builds a lazy-list key by passing an index and the item at that index to key.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

private class IndexedItemKey(
    private val key: ((Int, Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
