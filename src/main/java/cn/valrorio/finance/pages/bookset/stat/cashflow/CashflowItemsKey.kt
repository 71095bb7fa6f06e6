/*
 * Adapts a key function over index and element into an index-only key lookup.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow

internal class CashflowItemsKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
