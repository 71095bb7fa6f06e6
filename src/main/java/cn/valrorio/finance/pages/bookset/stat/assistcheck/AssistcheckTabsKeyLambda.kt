/*
 * Produces a tab's key by handing its index and items[index] to the supplied key function.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

internal class AssistcheckTabsKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<AssistcheckTabItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
