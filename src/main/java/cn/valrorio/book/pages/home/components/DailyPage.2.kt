package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun DailyPage_onFilterChanged(filter: String, filterVal: Map<*, *>) {
}
internal fun DailyPage_onCheckedChange(flag: Boolean) {
}
internal fun DailyPage_onExpandChange(flag: Boolean) {
}
internal fun isScrolledPastThreshold(listState: LazyListState): Boolean {
    // Index 0 with offset 99 gives false; offset 100 or any index of 1 or more gives true.
    return listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100
}
internal fun DailyPage_onDatePicked(config: DatePickerBothConfig) {
}
internal fun DailyPage_onDatePickerDismissed() {
}
internal fun DailyPage_onLabelPicked(options: LabelPickerOptions) {
}
private fun applyStatistics(state: DailyPageState, data: DailyStatisticsData) {
    state.statisticsData = data
    //更新首页统计数据
    val dailyData = bookManagerService.getBook().dailyData
    dailyData.allCost = data.allCost
    dailyData.allSale = data.allSale
    dailyData.earnings = data.earnings
    dailyData.count = data.count
    dailyData.allApproval = data.allApproval
    // Year
    dailyData.yearCost = data.year.allCost
    dailyData.yearSale = data.year.allSale
    dailyData.yearEarnings = data.year.earnings
    // Last month
    dailyData.lastMonthCost = data.lastMonth.allCost
    dailyData.lastMonthSale = data.lastMonth.allSale
    dailyData.lastMonthEarnings = data.lastMonth.earnings
    // Month
    dailyData.monthCost = data.month.allCost
    dailyData.monthSale = data.month.allSale
    dailyData.monthEarnings = data.month.earnings
    // Week
    dailyData.weekCost = data.week.allCost
    dailyData.weekSale = data.week.allSale
    dailyData.weekEarnings = data.week.earnings
    // Today
    dailyData.todayCost = data.today.allCost
    dailyData.todaySale = data.today.allSale
    dailyData.todayEarnings = data.today.earnings
}
private fun refreshStatisticsOnly(
    scope: CoroutineScope,
    logger: Logger,
    state: DailyPageState
) {
    scope.launch {
        try {
            val data = withContext(Dispatchers.IO) {
                bookDailyBillService.getAllDataTest()
            }
            applyStatistics(state, data)
        } catch (e: Exception) {
            logger.error("[DailyPage] refreshStatisticsOnly error", e.message)
        }
    }
}
//滚动到顶部
private fun scrollToTop(
    scope: CoroutineScope,
    listState: LazyListState,
    smooth: Boolean = true
) {
    scope.launch {
        // Scroll failures are dropped instead of failing the launched coroutine.
        runCatching {
            if (smooth) {
                listState.animateScrollToItem(0)
            } else {
                listState.scrollToItem(0)
            }
        }
    }
}
internal fun applyBoardEvent(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    listState: LazyListState,
    payload: Any?
) {
    val applied = applyBookBoardRefreshPayload(
        state = state.boardState,
        payload = payload,
        targetBookId = bookId
    )
    // Only an explicit true scrolls; false or null keep the position.
    if (applied == true) {
        scrollToTop(scope, listState, false)
    }
}
internal fun boardRefreshEffect(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    listState: LazyListState,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    val boardRefreshId = EventUtil.on("book.board.refresh") { payload ->
        applyBoardEvent(state = state, bookId = bookId, scope = scope, listState = listState, payload = payload)
    }
    // Takes a refresh posted before this listener was registered, so it is still applied once.
    val latest = EventUtil.consumeSticky("book.board.refresh")
    if (latest != null) {
        applyBoardEvent(state = state, bookId = bookId, scope = scope, listState = listState, payload = latest)
    }

    return disposableEffectScope.onDispose {
        EventUtil.off(boardRefreshId)
    }
}
private fun loadFirstPage(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
    mode: String = "none"
) {
    // A load already in progress wins and this call is dropped. In refreshing mode the pull
    // indicator is reset so it does not stay visible.
    if (state.loading || state.refreshing) {
        if (mode == "refreshing") {
            state.refreshing = false
        }
        return
    }

    // Cleared before the request so it stays false if the load fails or is discarded.
    state.firstPageLoadedSuccessfully = false
    state.smoothList.beginFirstPage()
    state.loadGeneration += 1
    val generation = state.loadGeneration
    // A bookId of zero or less falls back to the current book.
    val requestBookId = bookId.takeIf { it > 0L } ?: bookManagerService.getCurrentBookId()
    state.loading = true
    if (mode == "refreshing") {
        state.refreshing = true
    }
    scope.launch {
        if (mode == "loading") {
            Uni.showLoading(timeout = 5000L)
        }
        try {
            val isSearching = bookDailyBillService.dailyParams.searchVal.trim().isNotEmpty()
            val result = withContext(Dispatchers.IO) { bookDailyBillService.getList() }
            // The result is applied only if no newer load has started and the page still shows the
            // book that was requested; otherwise a slow response would overwrite the newer list.
            if (result.success && state.loadGeneration == generation && state.loadedBookId == requestBookId) {
                state.searching = isSearching
                state.smoothList.initialize(result.toSmoothPagedListPage())
                state.replaceDailyList(result.list, notify = false)
                state.firstPageLoadedSuccessfully = true
                state.refreshing = false

                val statistics = withContext(Dispatchers.IO) {
                    bookDailyBillService.getAllDataTest()
                }
                // Checked again because another load or a book switch can happen while the
                // statistics request is running.
                if (state.loadGeneration == generation && state.loadedBookId == requestBookId) {
                    applyStatistics(state, statistics)
                }
            }
        } catch (e: Exception) {
            logger.error("[DailyPage] loadFirstPage error", e.message)
        } finally {
            // Only the latest load clears the flags, so an older load that finishes late cannot
            // end the loading state of a newer one.
            if (state.loadGeneration == generation) {
                state.refreshing = false
                state.loading = false
            }
            // Done in finally so the loading overlay is hidden on success, failure or discard.
            if (mode == "loading") {
                Uni.hideLoading()
            }
        }
    }
}
