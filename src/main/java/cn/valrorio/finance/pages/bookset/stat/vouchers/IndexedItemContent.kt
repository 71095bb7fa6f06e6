/*
 * Renders one row of a lazy voucher list from an index: the list, screen width and click callback
 * are fixed when constructed, and each call looks up the item at that position and draws it with
 * Item.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData

private class IndexedItemContent(
    private val items: List<VoucherItemData>,
    private val screenWidthVp: Float,
    private val onItemClick: (VoucherItemData) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException here, before
        // anything is drawn.
        val item = items[index]
        Item(item, screenWidthVp, onItemClick = onItemClick)
    }
}
