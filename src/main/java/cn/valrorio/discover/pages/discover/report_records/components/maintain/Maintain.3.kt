package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val logger = Logger("DiscoverReportRecordsMaintain")

private val emptyNavigator: (String, Map<String, Any?>) -> Unit = { _, _ -> }

private fun getDataList(state: MutableState<List<MaintainRecordItem>>) = state.value

private fun getIsLoading(state: MutableState<Boolean>) = state.value

private fun setIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsRefresh(state: MutableState<Boolean>) = state.value

private fun setIsRefresh(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsLastPage(state: MutableState<Boolean>) = state.value

private fun setIsLastPage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearch(state: MutableState<String>) = state.value

private fun getPerson(state: MutableState<MaintainPerson>) = state.value

private fun getPageIndex(state: MutableIntState) = state.intValue

private fun getErrIndex(state: MutableIntState) = state.intValue

private fun getSelectedKey(state: MutableState<String>) = state.value

private fun getRouteRequestId(state: MutableLongState) = state.longValue

/**
 * firstVisibleItemScrollOffset is in pixels, so the threshold is passed once the first item has
 * scrolled 121 px or any later item is at the top.
 */
private fun isScrolledPastThreshold(state: LazyListState): Boolean =
    state.firstVisibleItemIndex > 0 ||
        state.firstVisibleItemScrollOffset > 120

private fun loadData(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<MaintainRecordItem>>,
    pageIndex: MutableIntState,
    errIndex: MutableIntState,
    bookId: Long,
    person: MutableState<MaintainPerson>,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
    refresh: Boolean,
    refreshing: Boolean = false,
) {
    if (getIsLoading(isLoading)) {
        return
    }
    // The flag is set before launching, so a second call arriving before the coroutine starts is
    // rejected.
    setIsLoading(isLoading, true)
    if (refreshing) {
        setIsRefresh(isRefresh, true)
    }
    // Pages hold 10 records; loading more asks for the page after the last one loaded.
    val targetPage = if (!refresh) 1 + (getDataList(dataList).size + 9) / 10 else 1
    // With 23 records loaded, (23 + 9) / 10 = 3, so page 4 is requested; a reload always asks for
    // page 1.
    setPageIndex(pageIndex, targetPage)
    scope.launch {
        // Retries run with errIndex above zero, so the blocking dialog shows only on the first
        // attempt of a non-pull reload.
        val showLoading = refresh && !refreshing && getErrIndex(errIndex) == 0
        if (showLoading) {
            Uni.showLoading()
        }
        var retry = false
        runCatching {
            fetchMaintainRecords(bookId, getPerson(person), getSearch(search), targetPage)
        }.onSuccess { result ->
            setDataList(
                dataList,
                if (refresh) result.list else mergeMaintainRecords(getDataList(dataList), result.list),
            )
            setIsLastPage(isLastPage, result.isLastPage)
            setErrIndex(errIndex, 0)
        }.onFailure { e ->
            if (e is CancellationException) {
                throw e
            }
            logger.error("[Maintain] queryRecords error", e.message)
            // Failed requests are retried, up to 20 times in a row.
            if (getErrIndex(errIndex) < 20) {
                setErrIndex(errIndex, getErrIndex(errIndex) + 1)
                retry = true
            }
        }
        // The busy flag is cleared before the retry below, because loadData returns at once while
        // it is still set.
        setIsLoading(isLoading, false)
        setIsRefresh(isRefresh, false)
        if (showLoading) {
            Uni.hideLoading()
        }
        if (!retry) {
            return@launch
        }
        delay(500L)
        // A retry keeps the same refresh mode, so a load-more retry recomputes its page from the
        // current list size. It passes refreshing = false, so the pull indicator is not set again.
        loadData(
            scope, isLoading, isRefresh, dataList, pageIndex, errIndex, bookId, person, search, isLastPage,
            refresh, false,
        )
    }
}

private fun reload(
    isLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<MaintainRecordItem>>,
    errIndex: MutableIntState,
    bookId: Long,
    person: MutableState<MaintainPerson>,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
    refreshing: Boolean = false,
) {
    if (getIsLoading(isLoading)) {
        return
    }
    setPageIndex(pageIndex, 1)
    loadData(scope, isLoading, isRefresh, dataList, pageIndex, errIndex, bookId, person, search, isLastPage, true, refreshing)
}

private fun onSearchConfirm(
    search: MutableState<String>,
    isLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<MaintainRecordItem>>,
    errIndex: MutableIntState,
    bookId: Long,
    person: MutableState<MaintainPerson>,
    isLastPage: MutableState<Boolean>,
    text: String,
) {
    Uni.hideKeyboard()
    setSearch(search, text)
    reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, person, search, isLastPage)
}

private fun onRemoveSelected(
    person: MutableState<MaintainPerson>,
    isLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<MaintainRecordItem>>,
    errIndex: MutableIntState,
    bookId: Long,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
) {
    // A default MaintainPerson clears the person filter before the list is reloaded from page 1.
    setPerson(person, MaintainPerson())
    reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, person, search, isLastPage)
}

private fun onItemClick(
    navigator: (String, Map<String, Any?>) -> Unit,
    selectedKey: MutableState<String>,
    routeRequestId: MutableLongState,
    item: MaintainRecordItem,
) {
    Uni.hideKeyboard()
    // Items without an order only show a toast, with the record's result text or a fallback, and
    // never navigate.
    if (!item.hasOrder) {
        Uni.showToast(item.result.ifBlank { "请检查VIN是否正确" })
        return
    }
    // The request id ties the selection highlight to the route transition that finishes it.
    val requestId = System.nanoTime()
    setSelectedKey(selectedKey, item.stableKey)
    setRouteRequestId(routeRequestId, requestId)
    navigator.invoke(
        "pages/discover/car_maintain/details/details",
        mapOf(
            "currentItem" to item.toRouteMap(),
            "__routeTransitionRequestId" to requestId,
        ),
    )
}

private fun DisposableEffectScope.createRecordsEffect(
    bookId: Long,
    isLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<MaintainRecordItem>>,
    errIndex: MutableIntState,
    person: MutableState<MaintainPerson>,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
    routeRequestId: MutableLongState,
    selectedKey: MutableState<String>,
    listState: LazyListState,
    scrollState: ScrollState,
): DisposableEffectResult {
    // This must match the "event" value passed to the contact selector in openContactSelector, or
    // the chosen person never arrives.
    val contactKey = "records.person$bookId"
    val reloadHandler = EventUtil.on("records.reload") {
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
            isLastPage = isLastPage,
        )
    }
    val contactHandler = EventUtil.on(contactKey) { value ->
        setPerson(person, toMaintainPerson(value))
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
            isLastPage = isLastPage,
        )
    }
    val routeFinishedHandler = EventUtil.on("main.routeTransition.finished") { value ->
        val finishedRequestId = asLong(asMap(value)?.get("__routeTransitionRequestId"))
        // Zero means no navigation is pending, so a finished event without an id never clears the
        // highlight. A stale transition's id no longer matches after a newer click.
        if (finishedRequestId != 0L && finishedRequestId == getRouteRequestId(routeRequestId)) {
            setSelectedKey(selectedKey, "")
            setRouteRequestId(routeRequestId, 0L)
        }
    }
    // Each listener is removed by its own handler reference, so other subscribers to the same
    // events are left registered.
    return onDispose {
        EventUtil.off("records.reload", reloadHandler)
        EventUtil.off(contactKey, contactHandler)
        EventUtil.off("main.routeTransition.finished", routeFinishedHandler)
    }
}

private fun openContactSelector(
    navigator: (String, Map<String, Any?>) -> Unit,
    bookId: Long,
    person: MutableState<MaintainPerson>,
) {
    // The selector reports its choice by firing the event named here, which createRecordsEffect
    // handles by replacing the person and reloading.
    navigator.invoke(
        "pages/book/common/selector_contact/selector_contact",
        mapOf(
            "title" to "选择查询人",
            "itemList" to emptyList<Any?>(),
            "item" to person.value.toRouteMap(),
            "event" to "records.person$bookId",
            "bookId" to bookId,
        ),
    )
}

private fun fireRecordsIndex() {
    EventUtil.fire("records-index", mapOf("index" to 1))
}

private fun setSearchFromInput(search: MutableState<String>, text: String) {
    setSearch(search, text)
}

private fun reloadAfterChange(
    isLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isRefresh: MutableState<Boolean>,
    dataList: MutableState<List<MaintainRecordItem>>,
    errIndex: MutableIntState,
    bookId: Long,
    person: MutableState<MaintainPerson>,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
) {
    // With refreshing = true, the pull indicator is set and the blocking dialog is skipped.
    reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, person, search, isLastPage, refreshing = true)
}
