/*
 * Builds a lazy list key per index by passing the index and its captured item to key.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

class SubledgerListKey(
    private val key: (Int, SubledgerItemData) -> Any,
    private val items: List<SubledgerItemData>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
