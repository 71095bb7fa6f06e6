package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable

private fun LazyItemScope.billListItem(
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    selectedState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>,
    scope: CoroutineScope,
    toggledState: MutableState<Boolean>,
    stockLabelState: MutableState<String>,
    index: Int,
    bill: Bill,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // TopEnd alignment draws the toggle over the top-right corner of the bill item; the toggle
        // must come after the item to be drawn above it.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopEnd
        ) {
            // 使用 CashbookStatisticsBillItem 展示库存账单，右上角叠加选择开关
            CashbookStatisticsBillItem(
                bill,
                "库存",
                stockPanelLabel(stockLabelState),
                modifier = Modifier.fillMaxWidth(),
                onClick = remember(bill, navigateState) {
                    { openStatisticsVehicleDetails(bill, stockPanelCallback(navigateState)) }
                }
            )
            CashbookStatisticsToggle(
                selected = bill.click,
                onClick = remember(selectedState, expandedState, scope, toggledState, bill) {
                    { onBillSelectClick(scope, selectedState, expandedState, toggledState, bill) }
                }
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * Returns at once; the animated scroll to the first item runs later in the coroutine, because
 * animateScrollToItem is a suspend function.
 */
private fun scrollListToTop(
    scope: CoroutineScope,

    listState: LazyListState
) {
    scope.launch {
        listState.animateScrollToItem(0)
    }
}

/**
 * Resets the stock panel flag by passing false to setStockPanelFlag.
 */
private fun clearStockPanelFlag(state: MutableState<Boolean>) = setStockPanelFlag(
    state,
    false
)

/**
 * 库存统计入口：以默认参数展示 [CashbookStatisticsStockPanel]。
 */
@Composable
fun Stock(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    CashbookStatisticsStockPanel(
        modifier = modifier, onNavigate = onNavigate
    )
}
