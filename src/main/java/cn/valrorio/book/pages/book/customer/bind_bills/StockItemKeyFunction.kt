/*
 * Turns a key lambda taking (index, bill) into one taking only the index, by looking up items[i].
 */
package cn.valrorio.book.pages.book.customer.bind_bills

class StockItemKeyFunction(
    private val key: (Int, SelectableBill) -> Any,
    private val items: List<SelectableBill>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
