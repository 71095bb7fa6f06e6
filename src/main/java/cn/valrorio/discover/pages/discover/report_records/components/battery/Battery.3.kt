package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val logger = Logger("DiscoverReportRecordsBattery")

internal fun MutableState<List<BatteryReportItem>>.readDataList() = value

internal fun MutableState<Boolean>.readIsLoading() = value

private fun MutableState<Boolean>.writeIsLoading(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readIsRefresh() = value

private fun MutableState<Boolean>.writeIsRefresh(value: Boolean) {
    this.value = value
}

internal fun MutableState<Boolean>.readIsLastPage() = value

private fun MutableState<Boolean>.writeIsLastPage(value: Boolean) {
    this.value = value
}

internal fun MutableState<String>.readSearch() = value

internal fun MutableState<BatteryPerson>.readPerson() = value

internal fun MutableIntState.readPageIndex() = intValue

internal fun MutableIntState.readErrIndex() = intValue

internal fun MutableState<String>.readNavigationPressedKey() = value

private fun MutableLongState.readNavigationTransitionRequestId() = longValue

/**
 * Shown once the first item has scrolled more than 120 px or any later item is first.
 */
internal fun LazyListState.showBackToTop() = firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 120

private fun loadData(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<BatteryReportItem>>,
    pageIndex: MutableIntState,
    errIndex: MutableIntState,
    bookId: Long,
    person: MutableState<BatteryPerson>,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
    isFirst: Boolean,
    isPullToRefresh: Boolean = false
) {
    // Only one load runs at a time. A call made while loading is dropped, not queued.
    if (isLoading.readIsLoading()) return

    isLoading.writeIsLoading(true)
    if (isPullToRefresh) {
        isRefresh.writeIsRefresh(true)
    }
    // Next page from the loaded count, assuming 10 items per page (rounded up). With 23 items, (23
    // + 9) / 10 + 1 = 4; with 20 items it is 3.
    val nextPage = if (isFirst) 1 else (dataList.readDataList().size + 10 - 1) / 10 + 1
    pageIndex.writePageIndex(nextPage)
    scope.launch {
        // The overlay shows only on a first, non-pull load with no failures counted. Retries have
        // errIndex above 0, so they never show it again.
        val shouldShowLoading = isFirst && !isPullToRefresh && errIndex.readErrIndex() == 0
        if (shouldShowLoading) {
            Uni.showLoading()
        }
        // On failure, retry up to 20 times with a 500 ms pause
        var retry = false
        runCatching {
            fetchBatteryReports(
                bookId = bookId,
                person = person.readPerson(),
                search = search.readSearch(),
                pageIndex = nextPage
            )
        }.onSuccess { result ->
            dataList.writeDataList(
                if (isFirst) result.list else mergeBatteryReports(dataList.readDataList(), result.list)
            )
            isLastPage.writeIsLastPage(result.isLastPage)
            errIndex.writeErrIndex(0)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            logger.error("[Battery] queryReports error", throwable.message)
            // errIndex counts failures in a row and is reset only on success. Once it reaches 20,
            // later failures don't retry and first loads skip the overlay until a load succeeds.
            if (errIndex.readErrIndex() < 20) {
                errIndex.writeErrIndex(errIndex.readErrIndex() + 1)
                retry = true
            }
        }

        // Flags are cleared before the retry so the recursive loadData gets past the isLoading
        // guard.
        isLoading.writeIsLoading(false)
        isRefresh.writeIsRefresh(false)
        if (shouldShowLoading) {
            Uni.hideLoading()
        }
        // A retry keeps isFirst, so it reloads the same page. It passes isPullToRefresh = false,
        // so the refresh indicator stays off.
        if (retry) {
            delay(500)
            loadData(
                scope = scope,
                isLoading = isLoading,
                isRefresh = isRefresh,
                dataList = dataList,
                pageIndex = pageIndex,
                errIndex = errIndex,
                bookId = bookId,
                person = person,
                search = search,
                isLastPage = isLastPage,
                isFirst = isFirst,
                isPullToRefresh = false
            )
        }
    }
}

private fun reload(
    isLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<BatteryReportItem>>,
    errIndex: MutableIntState,
    bookId: Long,
    person: MutableState<BatteryPerson>,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
    isPullToRefresh: Boolean = false
) {
    if (isLoading.readIsLoading()) return

    // loadData writes page 1 again because isFirst is true.
    pageIndex.writePageIndex(1)
    loadData(
        scope = scope,
        isLoading = isLoading,
        isRefresh = isRefresh,
        dataList = dataList,
        pageIndex = pageIndex,
        errIndex = errIndex,
        bookId = bookId,
        person = person,
        search = search,
        isLastPage = isLastPage,
        isFirst = true,
        isPullToRefresh = isPullToRefresh
    )
}

private fun onSearchConfirm(
    search: MutableState<String>,
    isLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<BatteryReportItem>>,
    errIndex: MutableIntState,
    bookId: Long,
    person: MutableState<BatteryPerson>,
    isLastPage: MutableState<Boolean>,
    keyword: String
) {
    Uni.hideKeyboard()
    // The keyword is stored before reload. If a load is in progress, reload returns early and the
    // new keyword waits for the next load.
    search.writeSearch(keyword)
    reload(
        isLoading = isLoading,
        pageIndex = pageIndex,
        scope = scope,
        isRefresh = isRefresh,
        dataList = dataList,
        errIndex = errIndex,
        bookId = bookId,
        person = person,
        search = search,
        isLastPage = isLastPage
    )
}

private fun onRemoveSelected(
    person: MutableState<BatteryPerson>,
    isLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<BatteryReportItem>>,
    errIndex: MutableIntState,
    bookId: Long,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>
) {
    // Resets to an empty BatteryPerson before reloading. While a load runs, only the reset
    // happens.
    person.writePerson(BatteryPerson())
    reload(
        isLoading = isLoading,
        pageIndex = pageIndex,
        scope = scope,
        isRefresh = isRefresh,
        dataList = dataList,
        errIndex = errIndex,
        bookId = bookId,
        person = person,
        search = search,
        isLastPage = isLastPage
    )
}

internal fun onItemClick(
    scope: CoroutineScope,
    navigationPressedKey: MutableState<String>,
    navigationTransitionRequestId: MutableLongState,
    bookId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    item: BatteryReportItem
) {
    Uni.hideKeyboard()
    // Items without an order don't open details. The toast shows item.result, or a default message
    // when that is blank.
    if (!item.hasOrder) {
        Uni.showToast(item.result.ifBlank { "请检查VIN是否正确" })
        return
    }
    // A per-click id, also passed to the route. It lets a failed request tell whether a newer
    // click has taken over the pressed state.
    val transitionRequestId = System.nanoTime()
    navigationPressedKey.writeNavigationPressedKey(item.stableKey)
    navigationTransitionRequestId.writeNavigationTransitionRequestId(transitionRequestId)
    scope.launch {
        Uni.showLoading()
        runCatching {
            fetchBatteryReportDetail(bookId = bookId, itemId = item.id)
        }
            .onSuccess { data ->
                onNavigate(
                    "pages/discover/battery_report/details/details",
                    mapOf(
                        "currentItem" to data,
                        "__routeTransitionRequestId" to transitionRequestId
                    )
                )
            }
            .onFailure { throwable ->
                // Clear the pressed state only if no newer click has replaced it
                if (navigationTransitionRequestId.readNavigationTransitionRequestId() == transitionRequestId) {
                    navigationPressedKey.writeNavigationPressedKey("")
                    navigationTransitionRequestId.writeNavigationTransitionRequestId(0L)
                }
                logger.error("[Battery] getReportById error", throwable.message)
                Uni.showFailToast("网络异常，请稍后再试")
            }
        // Runs after either branch, because runCatching keeps the fetch failure from escaping.
        Uni.hideLoading()
    }
}
