/*
 * Gives every list position the content type null, but first reads the item so an out-of-range
 * index still throws.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData

private class IndexedItemContentType(
    private val items: List<VoucherItemData>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
