/*
 * Binds a fixed tab index to a click callback, so invoking it reports that index.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

internal class BalanceTabClick(
  private val onTabClick: (Int) -> Unit,
  private val index: Int
) : () -> Unit {
  override fun invoke() {
    onTabClick(index)
  }
}
