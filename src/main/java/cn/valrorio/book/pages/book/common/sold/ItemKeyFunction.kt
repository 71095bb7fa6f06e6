/*
 * Builds a lazy-list key by passing an index and its item to key.
 */
package cn.valrorio.book.pages.book.common.sold

private class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
