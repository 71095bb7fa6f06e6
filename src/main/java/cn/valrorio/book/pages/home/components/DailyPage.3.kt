package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.book.services.DailyBillMutationType
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.book.services.getDailyBillRefreshService
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val DailyPageSize = 10

// Returns null when the first page is not loaded yet, the result is stale or the request failed.
private suspend fun requestDailyPage(
    state: DailyPageState,
    logger: Logger,
    pageIndex: Int,
): SmoothPagedListPage<DailyItemData>? {
    // Page 1 comes only from loadFirstPage, and later pages are refused until that first load has
    // succeeded.
    if (!state.firstPageLoadedSuccessfully || pageIndex <= 1) {
        return null
    }
    // Capture the generation and book before the suspend point so a reset or book switch during
    // the request can be detected afterwards.
    val requestGeneration = state.loadGeneration
    val requestBookId = state.loadedBookId
    return try {
        val result = withContext(Dispatchers.IO) {
            getBookDailyBillService().getDailyList(pageIndex, DailyPageSize)
        }
        // A result for an older load or another book is dropped instead of being appended to the
        // current list.
        if (state.loadGeneration != requestGeneration || state.loadedBookId != requestBookId) {
            null
        } else if (!result.success || (result.list.isEmpty() && !result.lastPage)) {
            null
        } else {
            result.toSmoothPagedListPage()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[DailyPage] requestPage page=$pageIndex error", e.message)
        null
    }
}

private fun onDailyPageLoaded(
    state: DailyPageState,
    pageIndex: Int,
    page: SmoothPagedListPage<DailyItemData>,
) {
    state.replaceDailyList(state.smoothList.loadedItems(), lockPrependForPage = false)
}

private fun refreshCurrent(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
) {
    // Skips when any load is already running, so first-page loads never overlap.
    if (state.loading || state.refreshing || state.smoothList.loading) return
    loadFirstPage(state, bookId, scope, logger, "none")
}

private fun onResetData(
    state: DailyPageState,
    scope: CoroutineScope,
    listState: LazyListState,
    bookId: Long,
    logger: Logger,
) {
    scrollToTop(scope, listState, true)
    getBookDailyBillService().resetDailyParams()
    state.filterRefreshSignal += 1
    loadFirstPage(state, bookId, scope, logger, "none")
}

private fun onReloadData(
    scope: CoroutineScope,
    listState: LazyListState,
    state: DailyPageState,
    bookId: Long,
    logger: Logger,
) {
    scrollToTop(scope, listState, true)
    loadFirstPage(state, bookId, scope, logger, "none")
}

private fun onDeleteBill(
    state: DailyPageState,
    scope: CoroutineScope,
    logger: Logger,
    billId: Long,
) {
    if (billId <= 0L) return
    // Ids are compared as numbers, and items whose id does not parse never match, so they stay in
    // the list.
    val nextList = state.dailyList.filterNot { item ->
        item.billId.toLongOrNull() == billId
    }
    state.replaceDailyList(nextList)
    refreshStatisticsOnly(scope, logger, state)
}

private fun onAddBill(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
    data: DailyItemData,
) {
    val billId = data.billId.toLongOrNull() ?: return
    if (billId <= 0L) return
    // The add replaces any entry with the same id, keeping that entry's click state.
    val oldItem = state.dailyList.firstOrNull { it.billId == data.billId }
    val nextList = state.dailyList.filterNot { it.billId == data.billId } +
        data.copy(
            click = oldItem?.click ?: false,
        )
    state.replaceDailyList(sortDailyListForBillChange(nextList))
    // Only a bill that was not listed before gets a shake, and the tick counters are reset first
    // so it starts fresh.
    if (oldItem == null) {
        state.itemReturnShakeTick = 0L
        state.consumedReturnShakeTick = 0L
        state.returnShakeRunning = false
        state.pendingShakeKey = data.dailyShakeKey(bookId)
    }
    refreshStatisticsOnly(scope, logger, state)
}

private fun onUpdateBill(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
    data: DailyItemData,
) {
    val billId = data.billId.toLongOrNull() ?: return
    if (billId <= 0L) return
    val index = state.dailyList.indexOfFirst { it.billId == data.billId }
    // A bill missing from the loaded items makes the first page reload instead of being inserted.
    if (index < 0) {
        refreshCurrent(state, bookId, scope, logger)
        return
    }
    val nextList = state.dailyList.toMutableList()
    nextList[index] = data.copy(
        click = state.dailyList[index].click,
    )
    state.replaceDailyList(sortDailyListForBillChange(nextList))
    refreshStatisticsOnly(scope, logger, state)
}

private fun applyPendingBillMutations(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
) {
    // Mutations are applied in the order they were queued, and each one also refreshes the
    // statistics.
    val mutations = getDailyBillRefreshService().consumePendingMutations()
    mutations.forEach { mutation ->
        when (mutation.type) {
            DailyBillMutationType.ADD -> mutation.bill.toDailyItemOrNull()?.let {
                onAddBill(state, bookId, scope, logger, it)
            }
            DailyBillMutationType.UPDATE -> mutation.bill.toDailyItemOrNull()?.let {
                onUpdateBill(state, bookId, scope, logger, it)
            }
            DailyBillMutationType.DELETE -> onDeleteBill(state, scope, logger, mutation.billId)
        }
    }
}

private fun onTutorials(
    state: DailyPageState,
    navigateTo: (String, Map<String, Any>) -> Unit,
) {
    if (state.searching) return
    navigateTo("pages/user/course/course/course", emptyMap())
}

private fun onSummaryClick(
    state: DailyPageState,
    navigateTo: (String, Map<String, Any>) -> Unit,
    scope: CoroutineScope,
    type: String,
) {
    // The lock drops repeated taps for 200 ms after a navigation.
    if (state.summaryNavigateLock) return
    state.summaryNavigateLock = true
    navigateTo("pages/book/daily/bills/bills", mapOf("type" to type))
    scope.launch {
        delay(200)
        state.summaryNavigateLock = false
    }
}

private fun onBillClick(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    navigateTo: (String, Map<String, Any>) -> Unit,
    logger: Logger,
    data: DailyItemData,
) {
    // A nonzero id means a bill navigation is already pending, so further taps are ignored.
    if (state.navigationTransitionRequestId != 0L) return
    state.itemReturnShakeTick = 0L
    state.consumedReturnShakeTick = 0L
    state.returnShakeRunning = false
    state.pendingShakeKey = data.dailyShakeKey(bookId)
    val requestId = System.nanoTime()
    state.navigationPressedKey = data.dailyShakeKey(bookId)
    state.navigationTransitionRequestId = requestId
    // A refund entry opens the bill fetched by refundId, falling back to the tapped item when that
    // bill is null.
    if (data.refund == 1 && data.refundId > 0) {
        scope.launch {
            Uni.showLoading(duration = 5000)
            try {
                val result = withContext(Dispatchers.IO) {
                    getBookDailyBillService().getBillDetail(data.refundId.toLong())
                }
                openDailyCreatePage(navigateTo, result.bill ?: data, requestId)
            } catch (e: Exception) {
                logger.error("[DailyPage] get refund detail error", e.message)
                // The pending state is cleared only if no newer tap has replaced this request id.
                if (state.navigationTransitionRequestId == requestId) {
                    state.navigationPressedKey = ""
                    state.navigationTransitionRequestId = 0L
                }
            } finally {
                // The loading indicator is hidden on both the success and the failure path.
                Uni.hideLoading()
            }
        }
        return
    }
    openDailyCreatePage(navigateTo, data, requestId)
}

private fun openDailyCreatePage(
    navigateTo: (String, Map<String, Any>) -> Unit,
    data: DailyItemData,
    transitionRequestId: Long,
) {
    val params = getBookDailyBillService().dailyParams
    navigateTo(
        "pages/book/daily/create/create",
        mapOf(
            "title" to "修改账单",
            "from" to "日常",
            "goHome" to false,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "bill" to data.toRouteMap(),
            "billId" to data.billId,
            "__routeTransitionRequestId" to transitionRequestId,
        ),
    )
}
