/*
 * Builds a lazy-list key for a position by passing both the index and the item at that index to
 * the supplied key function.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData

private class IndexedItemKey(
    private val key: (Int, VoucherItemData) -> Any,
    private val items: List<VoucherItemData>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
