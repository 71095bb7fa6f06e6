/*
 * Adapts an (index, bill) key function to a lazy list's index-only key lookup by fetching
 * items[index] first; an index out of range throws.
 */
package cn.valrorio.book.pages.book.daily.bills

import cn.valrorio.common.models.DailyItemData

class ItemsIndexedKey(
    private val key: (index: Int, item: DailyItemData) -> Any,
    private val items: List<DailyItemData>,
) : ((index: Int) -> Any) {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
