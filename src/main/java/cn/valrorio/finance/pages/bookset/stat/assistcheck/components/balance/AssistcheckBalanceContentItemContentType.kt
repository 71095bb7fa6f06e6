/*
 * Gives each balance row index a content type: it checks the index against items, then returns
 * null for every row.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.balance

internal class AssistcheckBalanceContentItemContentType(
    private val items: List<AssistcheckBalanceItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
