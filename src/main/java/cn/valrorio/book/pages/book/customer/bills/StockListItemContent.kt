/*
 * Draws one stock row of a lazy list: it looks up the bill at the index, shows it through
 * StockItem and marks it selected when its billId equals selectedBillId.
 */
package cn.valrorio.book.pages.book.customer.bills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.valrorio.common.components.StockItem
import cn.valrorio.common.models.Bill

/** 按索引渲染库存列表项。 */
class StockListItemContent(
    private val items: List<SelectableBill>,
    private val selectedBillId: Long,
    private val onItemClick: (SelectableBill) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val bill = items[index]
        // A blank bookRole, whether empty or spaces only, falls back to the member label.
        val role = bill.bill.bookRole.ifBlank { "成员" }
        // The adapter ignores the Bill that StockItem passes back and reports this row's
        // SelectableBill; it is rebuilt only when the callback or the bill changes.
        val onClick = remember(onItemClick, bill) { { _: Bill -> onItemClick(bill) } }
        StockItem(
            book = bill.bill,
            idx = index,
            firstGroupTitle = "库存",
            isBoss = false,
            role = role,
            isFirst = true,
            isLast = true,
            isSelected = bill.bill.billId == selectedBillId,
            onItemClick = onClick,
        )
    }
}
