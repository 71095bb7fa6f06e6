/*
 * Draws one row of a month-grouped lazy list. Month rows become a header. Other rows become a
 * tappable FapiaoRowItem whose click handler is built once per row.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoListItemInfo
import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoRowItem

internal class FapiaoItemContent(
    private val items: List<MonthRow>,
    private val onItem: (FapiaoListItemInfo) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index must be within items, or the lookup throws.
        val row = items[index]
        // Month rows return right after the header, so row.item is never read for them here.
        if (row.kind == MonthRowKind.Month) {
            MonthHeader(row.month)
            return
        }
        val item = row.item
        // Keying remember on onItem and row keeps the same RowClickAction across recompositions
        // until either of them changes.
        val onClick = remember(onItem, row) {
            RowClickAction(onItem, row)
        }
        FapiaoRowItem(
            info = item,
            onTap = onClick,
        )
    }
}
