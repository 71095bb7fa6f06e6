package cn.valrorio.book.pages.home.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal fun DisposableEffectScope.dailyEventsEffect(
    state: DailyPageState,
    scope: CoroutineScope,
    listState: LazyListState,
    bookId: Long,
    logger: Logger,
    navigationVisibleState: State<Boolean>,
): DisposableEffectResult {
    val resetListenerId = EventUtil.on("book.daily.reset") {
        onResetData(state, scope, listState, bookId, logger)
    }
    val reloadListenerId = EventUtil.on("book.daily.reload") {
        onReloadData(scope, listState, state, bookId, logger)
    }
    val refreshListenerId = EventUtil.on("book.daily.refresh") {
        refreshCurrent(state, bookId, scope, logger)
    }
    // Add, update and delete events all go to the same handler, which applies whatever bill
    // changes are pending.
    val billAddListenerId = EventUtil.on("book.daily.bill.add") {
        applyPendingBillMutations(state, bookId, scope, logger)
    }
    val billUptListenerId = EventUtil.on("book.daily.bill.upt") {
        applyPendingBillMutations(state, bookId, scope, logger)
    }
    val billDelListenerId = EventUtil.on("book.daily.bill.del") {
        applyPendingBillMutations(state, bookId, scope, logger)
    }
    val routeFinishedListenerId = EventUtil.on("main.routeTransition.finished") {
        val payload = asEventMap(it)
        val requestId = payload["__routeTransitionRequestId"].asLong()
        // Only a transition this page started may clear the pressed key. Zero means no request is
        // pending, so an event carrying no id, or an id of zero, is ignored.
        if (requestId != 0L && requestId == state.navigationTransitionRequestId) {
            // The pressed key is kept while navigation is still visible and cleared only once it
            // is hidden.
            if (!navigationVisibleState.value) {
                state.navigationPressedKey = ""
            }
            // The id is reset even when the key is kept, so a repeated finish event for the same
            // request does nothing.
            state.navigationTransitionRequestId = 0L
        }
    }
    // Each listener registered above must be removed here. A missed one keeps firing against this
    // state after the page leaves composition and stacks with a new one on re-entry.
    return onDispose {
        EventUtil.off(resetListenerId)
        EventUtil.off(reloadListenerId)
        EventUtil.off(refreshListenerId)
        EventUtil.off(billAddListenerId)
        EventUtil.off(billUptListenerId)
        EventUtil.off(billDelListenerId)
        EventUtil.off(routeFinishedListenerId)
    }
}

private fun refreshingFirstPage(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
) {
    loadFirstPage(state, bookId, scope, logger, "refreshing")
}

private fun onSwitchChanged(
    setStatus: (Boolean) -> Unit,
    setVisible: (Boolean) -> Unit,
    checked: Boolean,
) {
    setStatus(checked)
    // Turning the switch off does not hide anything; only turning it on forces visibility.
    if (checked) {
        setVisible(true)
    }
}

// 每日账单页内容区域。
@Composable
private fun BoxScope.dailyPageContent(
    state: DailyPageState,
    logger: Logger,
    listState: LazyListState,
    hasPcPage: Boolean,
    scope: CoroutineScope,
    onNavigate: (String, Any?) -> Unit,
    bookId: Long,
    setLogOpen: (Boolean) -> Unit,
    setBudgetOpen: () -> Unit,
    setCalendarOpen: (Boolean) -> Unit,
    bottomVisualInset: Dp,
    dateInfo: DailyDateInfo,
    itemOption: Boolean?,
    showBackToTopState: State<Boolean>,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Item keys come from the bill id, so ids must be unique within the loaded pages;
        // duplicate keys make the lazy list throw.
        SmoothPagedList(
            dataSource = state.smoothList,
            loadPage = { page -> loadDailyPage(state, logger, page) },
            modifier = Modifier.fillMaxSize(),
            listState = listState,
            skeletonType = SmoothPagedListSkeletonType.DAILY,
            distanceDp = 300.dp,
            bottomContentPaddingDp = 72.dp,
            enablePullRefresh = true,
            enableAutoLoadMore = true,
            endTexts = listOf(
                "正在拼命拉取...",
                "-- 没有更多了 以上是日期范围内的所有账单 --",
            ),
            onPageLoaded = state::onPageLoaded,
            headerItems = {
                if (hasPcPage) {
                    // Header keys must stay unique across all header items. The four summary rows
                    // share one content type so the list can reuse their compositions.
                    item(key = "daily_pc_status", contentType = "daily_pc_status") {
                        PCOnLineStatus(hasPcPage, state.pcOnlineStatusState)
                    }
                }
                item(key = "daily_book_board", contentType = "daily_book_board") {
                    DailyBookBoardItem(state, scope, listState, onNavigate)
                }
                item(key = "daily_summary_year", contentType = "daily_summary") {
                    DailySummaryYearItem(dateInfo, state, onNavigate, scope)
                }
                item(key = "daily_summary_last_month", contentType = "daily_summary") {
                    DailySummaryLastMonthItem(dateInfo, state, onNavigate, scope)
                }
                item(key = "daily_summary_month", contentType = "daily_summary") {
                    DailySummaryMonthItem(dateInfo, state, onNavigate, scope)
                }
                item(key = "daily_summary_today", contentType = "daily_summary") {
                    DailySummaryTodayItem(dateInfo, state, onNavigate, scope)
                }
                item(key = "daily_statistics", contentType = "daily_statistics") {
                    DailyStatisticsItem(bookId, state, onNavigate)
                }
                item(key = "daily_filter", contentType = "daily_filter") {
                    DailyFilterItem(state, onNavigate, setLogOpen, setBudgetOpen, setCalendarOpen)
                }
            },
            listHeader = {
                DailyListHeader(state, onNavigate)
            },
            itemKey = { item -> item.id },
        ) { index, item ->
            DailyBillItem(index, item, bookId, itemOption, state, onNavigate, scope, logger)
        }
        // The bottom offset adds 80dp to the visual inset, so an inset of 24dp puts the button
        // 104dp above the bottom edge.
        AnimatedVisibility(
            visible = showBackToTopState.value,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = bottomVisualInset + 80.dp),
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) {
            BackToTopButton(scope, listState)
        }
    }
}
