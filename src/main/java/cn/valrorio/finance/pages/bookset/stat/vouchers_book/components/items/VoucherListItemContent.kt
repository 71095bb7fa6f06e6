/*
 * Draws the list entry at an index with Item, sending both its item click and its more click to
 * one callback.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.item.VoucherBookItemData

private class VoucherListItemContent(
    private val items: List<Any>,
    private val onItemClick: (VoucherBookItemData) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a VoucherBookItemData; any other type makes the cast throw a
        // ClassCastException.
        Item(
            item = items[index] as VoucherBookItemData,
            onClickItem = onItemClick,
            moreClick = onItemClick
        )
    }
}
