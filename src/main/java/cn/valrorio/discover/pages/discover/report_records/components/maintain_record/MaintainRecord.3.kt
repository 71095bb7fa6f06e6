package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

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

private val logger = Logger("DiscoverReportRecordsMaintainRecord")

private fun getRecordList(state: MutableState<List<MaintainRecordItem>>): List<MaintainRecordItem> = state.value
private fun getLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getRefreshing(state: MutableState<Boolean>): Boolean = state.value
private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getLastPage(state: MutableState<Boolean>): Boolean = state.value
private fun setLastPage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSearch(state: MutableState<String>): String = state.value
private fun getPerson(state: MutableState<MaintainRecordPerson>): MaintainRecordPerson = state.value
private fun getPageIndex(state: MutableIntState): Int = state.intValue
private fun getErrIndex(state: MutableIntState): Int = state.intValue
private fun getSelectedKey(state: MutableState<String>): String = state.value
private fun getRequestId(state: MutableLongState): Long = state.longValue

/**
 * True from item index 6 onward.
 */
internal fun isScrolledPastFive(listState: LazyListState): Boolean =
    listState.firstVisibleItemIndex > 5

private fun loadData(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    pageIndexState: MutableIntState,
    refreshing: MutableState<Boolean>,
    errIndexState: MutableIntState,
    bookId: Long,
    personState: MutableState<MaintainRecordPerson>,
    searchState: MutableState<String>,
    recordListState: MutableState<List<MaintainRecordItem>>,
    lastPageState: MutableState<Boolean>,
    refresh: Boolean = false
) {
    // A refresh bypasses this guard and starts even while a load is in flight. Any other call made
    // while loading is dropped.
    if (getLoading(loading) && !refresh) {
        return
    }
    setLoading(loading, true)
    // The page is fixed before launching, so a page-index change during the fetch does not alter
    // which page this request asks for.
    val targetPage = if (refresh) 1 else getPageIndex(pageIndexState)
    scope.launch {
        // The blocking loader shows only on a non-pull refresh and only on the first attempt.
        // Retries run with errIndex above 0, so they never show it again.
        val showGlobalLoading = refresh && !getRefreshing(refreshing) && getErrIndex(errIndexState) == 0
        if (showGlobalLoading) {
            Uni.showLoading()
        }
        var shouldRetry = false
        runCatching {
            fetchMaintainRecordList(
                bookId = bookId,
                person = getPerson(personState),
                search = getSearch(searchState),
                pageIndex = targetPage
            )
        }.onSuccess { result ->
            setRecordList(
                recordListState,
                if (refresh) result.list else mergeMaintainRecords(getRecordList(recordListState), result.list)
            )
            // On the last page the index stays at the fetched page instead of advancing, so a
            // later load-more asks for that same page again.
            setLastPage(lastPageState, result.isLastPage)
            if (!result.isLastPage) {
                setPageIndex(pageIndexState, targetPage + 1)
            } else {
                setPageIndex(pageIndexState, targetPage)
            }
            // The failure counter resets only on success.
            setErrIndex(errIndexState, 0)
        }.onFailure { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
            logger.error("[MaintainRecord] loadData error", throwable.message)
            // Retry up to 20 consecutive failures
            if (getErrIndex(errIndexState) < 20) {
                setErrIndex(errIndexState, getErrIndex(errIndexState) + 1)
                shouldRetry = true
            }
        }
        // Loading is cleared before the retry; otherwise a non-refresh retry would be dropped by
        // the guard at the top.
        setLoading(loading, false)
        setRefreshing(refreshing, false)
        // The loader is hidden before the delay, so it is never left showing across retries.
        if (showGlobalLoading) {
            Uni.hideLoading()
        }
        if (!shouldRetry) return@launch
        // Retries are spaced 500 ms apart, so 20 retries spend about 10 s waiting.
        delay(500)
        // The retry keeps the same refresh flag. A failed load-more never advanced the page index,
        // so it retries the same page.
        loadData(
            scope = scope,
            loading = loading,
            pageIndexState = pageIndexState,
            refreshing = refreshing,
            errIndexState = errIndexState,
            bookId = bookId,
            personState = personState,
            searchState = searchState,
            recordListState = recordListState,
            lastPageState = lastPageState,
            refresh = refresh
        )
    }
}

private fun reload(
    pageIndexState: MutableIntState,
    lastPageState: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errIndexState: MutableIntState,
    bookId: Long,
    personState: MutableState<MaintainRecordPerson>,
    searchState: MutableState<String>,
    recordListState: MutableState<List<MaintainRecordItem>>,
    fromPullRefresh: Boolean = false
) {
    // The page and last-page flag are reset before loading so pagination restarts from page 1.
    setPageIndex(pageIndexState, 1)
    setLastPage(lastPageState, false)
    // A pull refresh sets this flag, which suppresses the blocking loader in loadData.
    setRefreshing(refreshing, fromPullRefresh)
    loadData(
        scope = scope,
        loading = loading,
        pageIndexState = pageIndexState,
        refreshing = refreshing,
        errIndexState = errIndexState,
        bookId = bookId,
        personState = personState,
        searchState = searchState,
        recordListState = recordListState,
        lastPageState = lastPageState,
        refresh = true
    )
}

private fun onSearchSubmit(
    searchState: MutableState<String>,
    pageIndexState: MutableIntState,
    lastPageState: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errIndexState: MutableIntState,
    bookId: Long,
    personState: MutableState<MaintainRecordPerson>,
    recordListState: MutableState<List<MaintainRecordItem>>,
    keyword: String
) {
    Uni.hideKeyboard()
    // The search text must be stored before reloading, because the fetch reads it from the state
    // inside the coroutine.
    setSearch(searchState, keyword)
    reload(
        pageIndexState = pageIndexState,
        lastPageState = lastPageState,
        refreshing = refreshing,
        scope = scope,
        loading = loading,
        errIndexState = errIndexState,
        bookId = bookId,
        personState = personState,
        searchState = searchState,
        recordListState = recordListState
    )
}

private fun onRemoveSelected(
    personState: MutableState<MaintainRecordPerson>,
    pageIndexState: MutableIntState,
    lastPageState: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errIndexState: MutableIntState,
    bookId: Long,
    searchState: MutableState<String>,
    recordListState: MutableState<List<MaintainRecordItem>>
) {
    Uni.hideKeyboard()
    // An empty person clears the filter for the reload.
    setPerson(personState, MaintainRecordPerson())
    reload(
        pageIndexState = pageIndexState,
        lastPageState = lastPageState,
        refreshing = refreshing,
        scope = scope,
        loading = loading,
        errIndexState = errIndexState,
        bookId = bookId,
        personState = personState,
        searchState = searchState,
        recordListState = recordListState
    )
}

internal fun onItemClick(
    emit: (String, Map<String, Any?>) -> Unit,
    selectedKeyState: MutableState<String>,
    requestIdState: MutableLongState,
    item: MaintainRecordItem
) {
    Uni.hideKeyboard()
    // Items without an order only show a toast and do not navigate. A blank result falls back to
    // the fixed message.
    if (!item.hasOrder) {
        Uni.showToast(item.result.ifBlank { "请检查VIN是否正确" })
        return
    }
    // The request id is stored alongside the highlighted key so the matching route-finished event
    // can clear the highlight.
    val requestId = System.nanoTime()
    setSelectedKey(selectedKeyState, item.stableKey)
    setRequestId(requestIdState, requestId)
    emit(
        "pages/discover/car_maintain_record/details/details",
        mapOf(
            "index" to 1,
            "currentItem" to item.toRouteMap(),
            "__routeTransitionRequestId" to requestId
        )
    )
}

internal fun DisposableEffectScope.registerRecordEvents(
    bookId: Long,
    personState: MutableState<MaintainRecordPerson>,
    pageIndexState: MutableIntState,
    lastPageState: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errIndexState: MutableIntState,
    searchState: MutableState<String>,
    recordListState: MutableState<List<MaintainRecordItem>>,
    requestIdState: MutableLongState,
    selectedKeyState: MutableState<String>
): DisposableEffectResult {
    // The event name includes the book id, matching the "event" value passed by
    // openContactSelector, so a selection made for another book does not reach this list.
    val personEvent = "records.person$bookId"
    val personListener = EventUtil.on(personEvent) { payload ->
        onPersonEvent(
            personState, pageIndexState, lastPageState, refreshing, scope, loading,
            errIndexState, bookId, searchState, recordListState, payload
        )
    }
    val reloadListener = EventUtil.on("records.reload") { payload ->
        onReloadEvent(
            pageIndexState, lastPageState, refreshing, scope, loading, errIndexState,
            bookId, personState, searchState, recordListState, payload
        )
    }
    val routeListener = EventUtil.on("main.routeTransition.finished") { payload ->
        onRouteFinished(requestIdState, selectedKeyState, payload)
    }
    // Listeners are removed with the same references they were registered with.
    return onDispose {
        EventUtil.off(personEvent, personListener)
        EventUtil.off("records.reload", reloadListener)
        EventUtil.off("main.routeTransition.finished", routeListener)
    }
}

private fun onPersonEvent(
    personState: MutableState<MaintainRecordPerson>,
    pageIndexState: MutableIntState,
    lastPageState: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errIndexState: MutableIntState,
    bookId: Long,
    searchState: MutableState<String>,
    recordListState: MutableState<List<MaintainRecordItem>>,
    payload: Any?
) {
    setPerson(personState, payload.toMaintainRecordPerson())
    reload(
        pageIndexState = pageIndexState,
        lastPageState = lastPageState,
        refreshing = refreshing,
        scope = scope,
        loading = loading,
        errIndexState = errIndexState,
        bookId = bookId,
        personState = personState,
        searchState = searchState,
        recordListState = recordListState
    )
}

private fun onReloadEvent(
    pageIndexState: MutableIntState,
    lastPageState: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errIndexState: MutableIntState,
    bookId: Long,
    personState: MutableState<MaintainRecordPerson>,
    searchState: MutableState<String>,
    recordListState: MutableState<List<MaintainRecordItem>>,
    payload: Any?
) {
    reload(
        pageIndexState = pageIndexState,
        lastPageState = lastPageState,
        refreshing = refreshing,
        scope = scope,
        loading = loading,
        errIndexState = errIndexState,
        bookId = bookId,
        personState = personState,
        searchState = searchState,
        recordListState = recordListState
    )
}

// Clears the highlighted item once the route transition it started has finished
private fun onRouteFinished(
    requestIdState: MutableLongState,
    selectedKeyState: MutableState<String>,
    payload: Any?
) {
    val data = payload.asMap()
    val finishedRequestId = data?.get("__routeTransitionRequestId").asLong()
    // 0 is the cleared value, so a payload whose id resolves to 0 never clears the highlight.
    if (finishedRequestId != 0L && finishedRequestId == getRequestId(requestIdState)) {
        setSelectedKey(selectedKeyState, "")
        setRequestId(requestIdState, 0L)
    }
}

internal fun openContactSelector(
    emit: (String, Map<String, Any?>) -> Unit,
    bookId: Long,
    personState: MutableState<MaintainRecordPerson>
) {
    Uni.hideKeyboard()
    emit(
        "pages/book/common/selector_contact/selector_contact",
        mapOf(
            "title" to "选择查询人",
            "itemList" to emptyList<Any>(),
            "item" to getPerson(personState).toRouteMap(),
            "event" to "records.person$bookId",
            "bookId" to bookId
        )
    )
}

internal fun fireIndexEvent(hasData: Boolean) {
    Uni.hideKeyboard()
    // The index sent is 2 when there is data and 0 otherwise.
    EventUtil.fire("records-index", mapOf("index" to if (hasData) 2 else 0))
}

internal fun updateSearchFromInput(
    searchState: MutableState<String>,
    value: String
) {
    setSearch(searchState, value)
}
