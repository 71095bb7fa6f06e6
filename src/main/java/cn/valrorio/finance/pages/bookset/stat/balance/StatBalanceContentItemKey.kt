/*
 * Turns a list index into a lazy-list key by giving the index and its balance item to key. An
 * out-of-range index throws.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData

class StatBalanceContentItemKey(
    private val key: (index: Int, item: BalanceItemData) -> Any,
    private val items: List<BalanceItemData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
