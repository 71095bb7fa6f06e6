/*
 * Content-type lambda for a lazy tab list that returns null for every index; an out-of-range index
 * throws from the list lookup.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

internal class BalanceTabContentType(
  private val items: List<BalanceTabItem>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    val item = items[index]
    return null
  }
}
