package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.soldItemContent(
    bill: Bill,
    navControllerState: State<(String, Map<String, Any>) -> Unit>,
    moneyVisibleState: MutableState<Boolean>,
    bulkMoneyVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    selectionState: MutableState<Boolean>,
    dateRange: MutableState<String>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopEnd,
        ) {
            // Reading dateRange.value here ties this item's recomposition to changes in the
            // selected range.
            val rid = dateRange.value
            // The lambda reads navControllerState.value only when clicked, so it uses the latest
            // navigator without rebuilding the lambda; it is rebuilt only when bill or the state
            // holder changes.
            val openDetails =
                remember(bill, navControllerState) {
                    {
                        openStatisticsVehicleDetails(
                            bill = bill,
                            navController = navControllerState.value,
                        )
                    }
                }
            CashbookStatisticsBillItem(
                bill = bill,
                table = "已售",
                rid = rid,
                modifier = Modifier.fillMaxWidth(),
                listener = openDetails,
            )
            // The Box aligns to TopEnd, so this toggle sits over the top-right corner of the bill
            // item drawn above it.
            CashbookStatisticsToggle(
                click = bill.click,
                listener =
                    remember(bill, scope, selectionState, moneyVisibleState, bulkMoneyVisibleState) {
                        {
                            onBillSelectClick(
                                scope,
                                moneyVisibleState,
                                bulkMoneyVisibleState,
                                selectionState,
                                bill,
                            )
                        }
                    },
            )
        }
        val lineColor = colorResource(R.color.color_DCDCDC)
        // Each item ends with its own divider, so rows are separated without list-level dividers.
        HorizontalDivider(thickness = 0.5.dp, color = lineColor)
    }
}

/**
 * 功能：点击统计面板的快捷返回按钮。
 */
internal fun scrollSoldListToTop(
    scope: CoroutineScope,
    listState: LazyListState,
) {
    // Scrolling has to run in a coroutine, so it is launched in the given scope and this function
    // returns before the scroll finishes.
    scope.launch {
        cn.valrorio.book.pages.book.statistics.statistics.components.sold.soldPanelScrollToStart(listState)
    }
}

/**
 * 功能：隐藏统计底部弹出面板。
 */
internal fun closeSoldPanel(visible: MutableState<Boolean>) {
    // Only clears the flag, so calling it on an already hidden panel changes nothing.
    visible.value = false
}

/**
 * 功能：渲染已售页面，展示已售统计面板。
 * @param modifier 外部传入的修饰符。
 * @param onNavigate 页面跳转回调。
 */
@Composable
fun Sold(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsSoldPanel(
        modifier = modifier,
        onNavigate = onNavigate,
    )
}

/**
 * 功能：渲染已售页面的加载等待内容。
 */
@Composable
private fun SoldLoadingState() {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // FillBounds stretches the animation to exactly 90×60 dp, whatever its own aspect ratio.
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier.padding(top = 100.dp, bottom = 60.dp).size(width = 90.dp, height = 60.dp),
            scale = ContentScale.FillBounds,
        )
    }
}
