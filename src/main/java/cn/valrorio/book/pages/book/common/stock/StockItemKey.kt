/*
 * Adapts an (index, item) key function to an index-only lookup over items.
 */
package cn.valrorio.book.pages.book.common.stock

internal class StockItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(index, items[index])

}
