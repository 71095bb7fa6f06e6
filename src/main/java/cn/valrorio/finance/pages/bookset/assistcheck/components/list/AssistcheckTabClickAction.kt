/*
 * No-argument click action that calls onTabClick with the tab index captured at construction.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

internal class AssistcheckTabClickAction(
    private val onTabClick: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onTabClick(index)
    }
}
