/*
 * Binds a fixed index to onTabClick; invoking it or calling click reports that index.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

internal class AssistcheckTabClick(
    private val onTabClick: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        click()
    }

    fun click() {
        onTabClick(index)
    }
}
