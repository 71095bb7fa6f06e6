/*
 * Adapts a key function that takes an index and an item into the index-only key lambda that a lazy
 * list expects.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

internal class BalanceTabKeyProvider(
  private val key: (Int, BalanceTabItem) -> Any,
  private val items: List<BalanceTabItem>
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
