package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import cn.valrorio.book.pages.home.components.DailyItem
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * List row of the complex statistics panel: daily summaries are shown as a [DailyItem],
 * other bills as a bill item followed by a divider. Both carry a selection toggle.
 */
@Composable
fun LazyItemScope.complexBillItem(
    scope: CoroutineScope,
    openDetails: State<(String, Map<String, Any>) -> Unit>,
    queryParams: MutableState<ComplexQueryParams>,
    includeSelected: MutableState<Boolean>,
    dataSource: SmoothPagedListDataSource,
    panelLoading: MutableState<Boolean>,
    panelFlag: MutableState<Boolean>,
    dailyItemLists: MutableState<String>,
    index: Int,
    bill: Bill
) {
    // Only non-daily bills get a column with a divider. Daily summaries render without one.
    if (!isDailyItem(bill)) {
        val backgroundRes = R.color.color_FFFFFF
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = backgroundRes)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val titleText = selectedTitle(dailyItemLists)
            val endContentAlignment: Alignment = Alignment.TopEnd
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = endContentAlignment
            ) {
                // openDetails is read through currentOpenDetails when clicked, not when composed,
                // so a newer handler in the state is used without rebuilding this lambda.
                val billOnClick: () -> Unit = remember(bill, openDetails) {
                    {
                        openStatisticsVehicleDetails(bill, currentOpenDetails(openDetails))
                    }
                }
                CashbookStatisticsBillItem(
                    bill = bill,
                    category = "全部",
                    customCategory = titleText,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = billOnClick
                )
                // Read during composition, so the toggle shows the bill's flag as of the last
                // recomposition.
                val clickFlag = bill.click
                // Keyed on every state and the bill so a recycled row never toggles the previous
                // bill. The same handler shape is used for daily rows below.
                val toggleOnClick: () -> Unit = remember(
                    includeSelected,
                    dataSource,
                    queryParams,
                    panelLoading,
                    scope,
                    panelFlag,
                    bill
                ) {
                    {
                        onBillSelectClick(
                            dataSource,
                            scope,
                            includeSelected,
                            queryParams,
                            panelLoading,
                            panelFlag,
                            bill
                        )
                    }
                }
                // Placed after the bill item inside a TopEnd Box, so the toggle is drawn over the
                // item's top-right corner and gets touches there first.
                CashbookStatisticsToggle(
                    click = clickFlag,
                    onClick = toggleOnClick
                )
            }
            val dividerColor = colorResource(id = R.color.color_DCDCDC)
            HorizontalDivider(
                thickness = 0.5.dp,
                color = dividerColor
            )
        }
        // Ends the bill branch so the daily layout below runs only for daily items.
        return
    }

    val item = toComplexDailyItemData(bill)
    val backgroundRes = R.color.color_FFFFFF
    val endContentAlignment2: Alignment = Alignment.TopEnd
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = backgroundRes)),
        contentAlignment = endContentAlignment2
    ) {
        // The daily range is shown only when the query's daily type is non-zero.
        val showDailyRange = complexQueryParamsOf(queryParams).dateRange.daily.type != 0
        val containerModifier2 = Modifier.fillMaxWidth()
        // The handler ignores the DailyItemData it receives and opens details from the row's bill.
        // Keying on bill rebuilds it when the row is reused for another bill.
        val detailOnClick: (DailyItemData) -> Unit = remember(scope, openDetails, queryParams, bill) {
            {
                onDailyDetailClick(
                    scope,
                    openDetails,
                    queryParams,
                    bill
                )
            }
        }
        DailyItem(
            pattern = item,
            scanFail = false,
            showRange = showDailyRange,
            containerModifier = containerModifier2,
            onButtonClick = detailOnClick
        )
        val clickFlag2 = bill.click
        val toggleOnClick2: () -> Unit = remember(
            includeSelected,
            dataSource,
            queryParams,
            panelLoading,
            scope,
            panelFlag,
            bill
        ) {
            {
                onBillSelectClick(
                    dataSource,
                    scope,
                    includeSelected,
                    queryParams,
                    panelLoading,
                    panelFlag,
                    bill
                )
            }
        }
        // Drawn after DailyItem in the TopEnd Box, so the toggle sits over the summary's top-right
        // corner.
        CashbookStatisticsToggle(
            click = clickFlag2,
            onClick = toggleOnClick2
        )
    }
}

/**
 * The scroll runs in the given scope and stops if that scope is cancelled.
 */
fun scrollToTopOnClick(listState: LazyListState, scope: CoroutineScope) {
    scope.launch {
        listState.animateScrollToItem(0)
    }
}

/**
 * Only ever clears the flag and never sets it.
 */
fun hidePanelFlag(panelFlag: MutableState<Boolean>) {
    setPanelFlag(panelFlag, false)
}
