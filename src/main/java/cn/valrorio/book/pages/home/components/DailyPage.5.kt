package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookDailyBillService
import kotlinx.coroutines.launch

@Composable
fun DailyPage(state: DailyPageState, bookId: Long, navigateTo: (String, Map<String, Any>) -> Unit) {
    SmoothPagedList(
        items = state.dailyBillList,
        listState = listState,
        header = {
            item {
                BookBoard(
                    state = state.boardState,
                    onScrollToTop = { scrollToTop(scope, listState, forceApply = false) },
                    onClick = navigateTo
                )
            }
            item {
                DailySummaryItem(
                    title = "今年",
                    date = dateInfo.year,
                    data = state.statisticsData.year,
                    onClick = { onSummaryClick(state, navigateTo, scope, "今年") }
                )
                // Dividers go after the first three summaries only, so none follows "今日".
                DailySummaryDivider()
            }
            item {
                DailySummaryItem(
                    title = "上月",
                    date = dateInfo.lastMonth,
                    data = state.statisticsData.lastMonth,
                    onClick = { onSummaryClick(state, navigateTo, scope, "上月") }
                )
                DailySummaryDivider()
            }
            item {
                DailySummaryItem(
                    title = "本月",
                    date = dateInfo.month,
                    data = state.statisticsData.month,
                    onClick = { onSummaryClick(state, navigateTo, scope, "本月") }
                )
                DailySummaryDivider()
            }
            item {
                DailySummaryItem(
                    title = "今日",
                    date = dateInfo.today,
                    data = state.statisticsData.today,
                    onClick = { onSummaryClick(state, navigateTo, scope, "今日") }
                )
            }
            item {
                // The date range comes from the service's current daily params, not from the page
                // state.
                DailyStat(
                    bookId = bookId,
                    loading = state.loading,
                    startDate = bookDailyBillService.dailyParams.startDate,
                    endDate = bookDailyBillService.dailyParams.endDate,
                    statisticsData = state.statisticsData,
                    onClick = navigateTo
                )
            }
            item {
                DailyFilter(
                    refreshSignal = state.filterRefreshSignal,
                    onClick = navigateTo,
                    onFilterChange = onFilterChange,
                    onFilterReset = onFilterReset,
                    onKeywordChange = onKeywordChange
                )
            }
        },
        emptyContent = {
            DailyEmptyState(
                show = state.loading,
                searching = state.searching,
                onCreate = ::onEmptyCreate
            )
        },
        contentType = { "daily_bill_item" }
    ) { _, item ->
        val itemShakeKey = dailyShakeKey(item, bookId)
        // Recording the tick at shake start makes the return-shake condition false on the next
        // recomposition, so the item cannot restart its shake for the same tick. A tick of 0 never
        // triggers a shake.
        DailyShakeItem(
            data = item,
            showAmount = showAmount,
            shakeKey = itemShakeKey,
            createDateMode = bookDailyBillService.dailyParams.dateType == "创建日期",
            shouldShake = state.navigationPressedKey == itemShakeKey,
            itemReturnShakeTick = state.itemReturnShakeTick,
            // 返回页面时，只让待抖动且尚未消费本次 tick 的条目抖动一次。
            consumeInitialReturnShake = state.pendingShakeKey == itemShakeKey && state.itemReturnShakeTick > 0L &&
                state.consumedReturnShakeTick != state.itemReturnShakeTick &&
                !state.returnShakeRunning,
            onReturnShakeStart = {
                state.returnShakeRunning = true
                state.consumedReturnShakeTick = state.itemReturnShakeTick
            },
            onReturnShakeEnd = {
                state.returnShakeRunning = false
                if (state.pendingShakeKey == itemShakeKey) {
                    // Clear the pending key only if it still names this item, so a key set by a
                    // newer click during the shake is kept.
                    state.pendingShakeKey = ""
                }
            },
            onClick = {
                state.pendingShakeKey = dailyShakeKey(item, bookId)
                scope.launch {
                    // The pending key is set before navigating, so this item can be matched when
                    // the page is shown again.
                    navigateTo(navPages.DailyDetail, mapOf("id" to item.id, "bookId" to bookId))
                }
            }
        )
    }
}
