/*
 * Renders one row of a lazy list of sold bills. It looks up the SelectableBill by index and draws
 * it with SoldItem, using the index as its number. The row shows as selected when the bill's
 * billId equals selectedId.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.valrorio.common.components.SoldItem

class SoldItemContent(
    private val items: List<SelectableBill>,
    private val onItemClick: (SelectableBill) -> Unit,
    private val selectedId: Long
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val bill = item.bill
        // A blank bookRole falls back to a fixed label before being shown.
        val bookRole = item.bill.bookRole
        // The click is caught on the wrapping Box, so a tap anywhere on the row reports the item
        // to onItemClick.
        Box(
            modifier = Modifier.clickable { onItemClick(item) }
        ) {
            SoldItem(
                bill = bill,
                number = index,
                tagText = "已售",
                bookRole = if (bookRole.isBlank()) "成员" else bookRole,
                selected = (item.bill.billId == selectedId)
            )
        }
    }
}
