/*
 * Renders one expense row of a lazy list as a composable that is called with the item scope and a
 * row index. The row index picks a PageCostEntry, and that entry's own index into costList drives
 * the first/last flags and both click callbacks, so the row position and the cost position can
 * differ. The row sits inside a shake container keyed by the cost item, the cost index and
 * routeBillId.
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
import cn.valrorio.common.models.CommonCostItem

internal class PageCostItemContent(
    private val items: List<PageCostEntry>,
    private val routeBillId: Long,
    private val costList: List<CommonCostItem>,
    private val onItemClick: (Int) -> Unit,
    private val onOffClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        PageCostShakeItem(pageCostShakeKey(entry.item, entry.index, routeBillId)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Both flags come from costList at the entry's cost index, not from the lazy-list
                // row index.
                val isFirstItem = showPageCostLine(costList, entry.index)
                val isLastItem = isPageCostLast(costList, entry.index)
                BillItem(
                    type = "支出",
                    item = entry.item,
                    index = entry.index,
                    isFirstItem = isFirstItem,
                    isLastItem = isLastItem,
                    costList = costList,
                    onClick = { onItemClick(entry.index) },
                    onOffClick = { onOffClick(entry.index) },
                )
            }
        }
    }
}
