package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.pages.home.components.DailyFilter
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyStatisticsData
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Daily bills page: summary header, empty state, list keys, load-more footer
// and date-picker callbacks. Used here and declared elsewhere in this file:
//   fun cashbookDailyBillsPageLambda27(state: MutableState<DailyStatisticsData>): DailyStatisticsData
//   fun cashbookDailyBillsPageLambda30(state: MutableState<Boolean>): Boolean
//   fun cashbookDailyBillsPageLambda36(state: MutableState<Boolean>): Boolean
//   fun cashbookDailyBillsPageLambda39(state: MutableState<Boolean>): Boolean
//   fun cashbookDailyBillsPageLambda51(state: MutableIntState): Int
//   fun cashbookDailyBillsPageLambda54(state: MutableState<DatePickerBothConfig?>): DatePickerBothConfig?
//   fun cashbookDailyBillsPageLambda55(state: MutableState<DatePickerBothConfig?>, config: DatePickerBothConfig?)
//   fun DailyBillsSummaryRow(data: DailyStatisticsData)
//   fun DailyBillsEmptyState(empty: Boolean)
//   fun DailyItemData.dailyBillItemKey(index: Int): String
@Composable
private fun LazyItemScope.dailyBillsHeaderItem(
    bookId: Long,
    keyword: String,
    filterParams: DailyFilterParams,
    isEmpty: MutableState<Boolean>,
    filterFlag: MutableState<Boolean>,
    listState: LazyListState,
    isRefreshing: State<Boolean>,
    labelPickerController: LabelPickerController,
    summaryState: MutableState<DailyStatisticsData>,
    tabIndex: MutableIntState,
    shouldRefresh: MutableState<Boolean>,
    pageState: MutableState<Int>,
    pageIndex: MutableIntState,
    onRefresh: MutableState<Int>,
    datePickerConfig: MutableState<DatePickerBothConfig?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DailyBillsSummaryRow(data = cashbookDailyBillsPageLambda27(summaryState))
        // Keyed on the tab index, so switching tabs discards this subtree's remembered callbacks
        // and filter state and builds them anew.
        androidx.compose.runtime.key(cashbookDailyBillsPageLambda51(tabIndex)) {
            // Rebuilt only when one of the listed inputs changes. The other state holders are
            // captured once and read when the callback runs.
            val onFilterChange = remember(
                bookId,
                keyword,
                filterParams,
                isEmpty,
                filterFlag,
                listState,
                isRefreshing
            ) {
                cashbookDailyBillsPageFilter(
                    bookId,
                    keyword,
                    filterParams,
                    listState,
                    isEmpty,
                    filterFlag,
                    shouldRefresh,
                    summaryState,
                    pageState,
                    pageIndex,
                    onRefresh,
                    isRefreshing
                )
            }
            // Created once per tab key. The keyboard is hidden before the picked config is stored.
            val datePickerConfirm = remember {
                { value: DatePickerBothConfig ->
                    Uni.hideKeyboard()
                    cashbookDailyBillsPageLambda55(datePickerConfig, value)
                }
            }
            val datePickerCancel: () -> Unit = remember {
                {
                    // Read the current config before clearing it; read after the clear, it would
                    // be null and onHide would never run.
                    val previous = cashbookDailyBillsPageLambda54(datePickerConfig)
                    cashbookDailyBillsPageLambda55(datePickerConfig, null)
                    previous?.onHide?.invoke()
                }
            }
            val labelPickerOpen = remember(labelPickerController) {
                { options: LabelPickerOptions ->
                    labelPickerController.open(options)
                }
            }
            DailyFilter(
                onFilterChange = onFilterChange,
                onDatePickerConfirm = datePickerConfirm,
                onDatePickerCancel = datePickerCancel,
                onLabelClick = labelPickerOpen
            )
        }
    }
}

@Composable
private fun LazyItemScope.dailyBillsEmptyItem(
    isEmpty: MutableState<Boolean>
) {
    DailyBillsEmptyState(empty = cashbookDailyBillsPageLambda30(isEmpty))
}

/**
 * Lazy list keys must be unique; a duplicate key makes the lazy list throw. The index is passed
 * along with the item to build the key.
 */
private fun dailyBillKey(index: Int, item: DailyItemData): Any {
    return item.dailyBillItemKey(index)
}

@Composable
private fun LazyItemScope.loadMoreItem(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    pageState: MutableState<Int>,
    isEnd: MutableState<Boolean>,
    pageIndex: MutableIntState,
    bills: MutableState<ArrayList<DailyItemData>>
) {
    // Clicks are disabled while a page load or refresh is running, so a second page request cannot
    // start over one in flight.
    val enabled = !cashbookDailyBillsPageLambda36(isLoadingMore) &&
        !cashbookDailyBillsPageLambda39(isRefreshing)
    // Only a new scope rebuilds the handler; the captured state holders are read at click time, so
    // their current values are used.
    val onClick = remember(scope) {
        {
            cashbookDailyBillsPageLoadMore(
                scope,
                pageState,
                isEnd,
                isLoadingMore,
                isRefreshing,
                pageIndex,
                bills
            )
        }
    }
    Box(
        modifier = Modifier.clickable(
            enabled = enabled,
            onClick = onClick
        ),
        contentAlignment = Alignment.TopStart
    ) {
        LoadMore(
            isLoadingMore = cashbookDailyBillsPageLambda36(isLoadingMore),
            loadMoreText = listOf("正在拼命拉取...", "-- 没有更多了 --")
        )
    }
}

private fun scrollToTop(
    scope: CoroutineScope,
    listState: LazyListState
) {
    // scrollToTopItem runs inside a coroutine, so this returns at once and the scroll finishes
    // later.
    scope.launch {
        scrollToTopItem(listState)
    }
}

private fun onDatePickerConfirm(
    config: DatePickerBothConfig,
    state: MutableState<DatePickerBothConfig?>,
    it: DatePickerBothResult
) {
    // The result goes to the caller's onConfirm first; only then is the stored config cleared to
    // null.
    config.onConfirm(it)
    cashbookDailyBillsPageLambda55(state, null)
}

private fun onDatePickerHide(
    config: DatePickerBothConfig,
    state: MutableState<DatePickerBothConfig?>
) {
    // onHide runs before the stored config is cleared, in the same order as confirm.
    config.onHide()
    cashbookDailyBillsPageLambda55(state, null)
}
