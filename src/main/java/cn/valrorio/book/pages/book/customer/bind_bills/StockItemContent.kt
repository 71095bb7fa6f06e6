/*
 * Renders one row of the stock bills list through StockItem, using the index as its number and a
 * fixed stock tag. The row shows as selected when its billId equals selectedId.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.common.components.StockItem

class StockItemContent(
    private val items: List<SelectableBill>,
    private val selectedId: Long,
    private val onItemClick: (SelectableBill) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val bill = item.bill
        val bookRole = item.bill.bookRole
        // A blank bookRole falls back to a fixed member label.
        val roleText = if (bookRole.isBlank()) "成员" else bookRole
        val isSelected = item.bill.billId == selectedId

        // Unlike the sold row, the item reaches onItemClick only through StockItem's long press,
        // not a plain click.
        StockItem(
            bill = bill,
            number = index,
            tagText = "库存",
            bookRole = roleText,
            selected = isSelected,
            onLongClick = { onItemClick(item) }
        )
    }
}
