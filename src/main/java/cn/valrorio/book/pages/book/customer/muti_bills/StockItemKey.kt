/*
 * Gives lazy-list item keys by passing each index and its item to key.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

class StockItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(p1, items[p1])
}
