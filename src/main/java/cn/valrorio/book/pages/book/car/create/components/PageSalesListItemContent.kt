/*
 * Renders one sales-list row for a lazy list. It looks up the PageSaleEntry at the given index and
 * wraps the row in PageSaleShakeItem. Inside is a white, full-width Column that holds a BillItem.
 * Sale type, person name, portrait and date come from the shared bill. The divider and last-row
 * flags are computed from saleList. Every per-row value uses entry.index, the entry's own
 * position, rather than the lazy-list index.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.CommonSaleItem

// 带索引的列表项内容
class PageSalesListItemContent(
    private val items: List<PageSaleEntry>,
    private val routeBillId: Long,
    private val bill: BillDetail,
    private val saleList: List<CommonSaleItem>,
    private val onItemClick: (Int) -> Unit,
    private val onOffClick: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // 从列表中获取指定索引的项
        val entry = items[index]
        // The shake key is built from entry.item, entry.index and routeBillId, so the same item at
        // another index or under another routeBillId gets a different key.
        PageSaleShakeItem(key = pageSaleShakeKey(entry.item, entry.index, routeBillId)) {
            // The background is set after fillMaxWidth, so the white fill covers the full row
            // width. BillItem's delete tap is routed to onItemClick and its edit tap to
            // onOffClick, each with entry.index.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    // 设置背景色
                    .background(colorResource(id = R.color.color_FFFFFF)),
                // 设置子项排列方式
                verticalArrangement = Arrangement.Top,
                // 设置子项水平对齐方式
                horizontalAlignment = Alignment.Start
            ) {
                // 调用操作表项组件
                BillItem(
                    "收入",
                    item = entry.item,
                    saleType = resolvePageSalesSaleType(bill),
                    personName = resolvePageSalesPersonName(bill),
                    personPortrait = resolvePageSalesPersonPortrait(bill),
                    saleDate = bill.saleDate,
                    index = entry.index,
                    showLine = saleList.showPageSaleLine(entry.index),
                    isLast = saleList.isPageSaleLast(entry.index),
                    saleList = saleList,
                    onDeleteClick = { onItemClick(entry.index) },
                    onEditClick = { onOffClick(entry.index) }
                )
            }
        }
    }
}
