/*
 * Supplies lazy-list keys by passing each index and its entry to key.
 */
package cn.valrorio.book.pages.book.common.selector_contact

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
