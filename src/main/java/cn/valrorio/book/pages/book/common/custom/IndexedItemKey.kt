/*
 * Turns an index into a key by passing the index and its element to key.
 */
package cn.valrorio.book.pages.book.common.custom

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
