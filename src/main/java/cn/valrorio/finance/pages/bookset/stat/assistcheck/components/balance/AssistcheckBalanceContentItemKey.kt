/*
 * Turns a lazy-list index into a row key by passing the index and its item to the supplied key
 * function.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.balance

internal class AssistcheckBalanceContentItemKey(
    private val key: (Int, AssistcheckBalanceItem) -> Any,
    private val items: List<AssistcheckBalanceItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
