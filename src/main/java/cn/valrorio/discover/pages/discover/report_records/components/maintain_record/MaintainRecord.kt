/*
 * Shows a paged, searchable list of maintenance-record query results for one book. The list has a
 * person filter, pull-to-refresh, loading on scroll and a back-to-top button.
 * ReportRecordsMaintainRecord holds all screen state as Compose state objects and passes those
 * objects into top-level helpers. reload resets paging and calls loadData, which fetches a page on
 * the IO dispatcher through fetchMaintainRecordList, maps the raw maps to items, then replaces or
 * merges the list and retries failed requests. Event-bus listeners send person choices and reload
 * requests back into reload, and MaintainRecordReturnCache keeps the list, filters and scroll
 * positions per bookId so that a restored screen skips its first load.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.discover.R
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import androidx.annotation.DrawableRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.utils.FormatUtil
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PAGE_SIZE = 10
private const val MAINTAIN_RECORD_DETAILS_ROUTE = "pages/discover/car_maintain_record/details/details"
private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"
/**
 * Pause before loadData calls itself again after a failed request.
 */
private const val RETRY_DELAY_MS = 500L
/**
 * Consecutive retries allowed by loadData. With 20, one request is tried at most 21 times: the
 * first try plus 20 retries, after which the counter goes back to 0.
 */
private const val MAX_RETRY_COUNT = 20
private val logger = Logger("DiscoverReportRecordsMaintainRecord")

/**
 * Forwards to MaintainRecordReturnCache.clear(), so code outside this file can drop the return
 * state that ReportRecordsMaintainRecord saves and restores.
 */
fun clearMaintainRecordReturnCache() {
    MaintainRecordReturnCache.clear()
}

/**
 * Forwards unchanged to ReportRecordsMaintainRecord. A bookId of 0, the default, hides the person
 * selector in the filter bar and shows prices instead of remaining counts on the cards.
 */
@Composable
fun MaintainRecord(
    bookId: Long = 0L,
    showBattery: Boolean = true,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ReportRecordsMaintainRecord(bookId, showBattery, onNavigate)
}

// Overload for callers that hold the book id as an Int.
@Composable
fun MaintainRecord(
    bookId: Int,
    showBattery: Boolean = true,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ReportRecordsMaintainRecord(bookId.toLong(), showBattery, onNavigate)
}

/**
 * Forwards its arguments unchanged to ReportRecordsMaintainRecord, the same as the Long overload
 * of MaintainRecord.
 */
@Composable
fun MaintainRecordComp(
    bookId: Long = 0L,
    showBattery: Boolean = true,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ReportRecordsMaintainRecord(bookId, showBattery, onNavigate)
}

/**
 * Owns every piece of screen state and wires it to the helpers below. Most state is remembered
 * with bookId as the key, so a new bookId rebuilds that state from the restored cache entry for
 * the new book, or from defaults. onNavigate receives a route and its parameters, and showBattery
 * only chooses the index sent by fireIndexEvent.
 */
@Composable
fun ReportRecordsMaintainRecord(
    bookId: Long = 0L,
    showBattery: Boolean = true,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Loads are launched in this composition-bound scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Reads the cache once per bookId. A null result means there is no saved state, and the
    // LaunchedEffect below then starts a fresh load.
    val restoredState = remember(bookId) { MaintainRecordReturnCache.restore(bookId) }
    // rememberLazyListState uses these initial values only when the state is first created, so the
    // saved index and offset put the list back where it was.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restoredState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restoredState?.listOffset ?: 0
    )
    val selectedScrollState = rememberScrollState(restoredState?.selectedScroll ?: 0)
    // The bottom navigation-bar inset in pixels, converted to dp. It pads the end of the list and
    // lifts the to-top button above the bar.
    val navigationBarHeight = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // These states are keyed on bookId and start from the restored entry. isLoading and
    // isRefreshing below have no key, so they carry over when bookId changes.
    val dataList = remember(bookId) { mutableStateOf<List<MaintainRecordItem>>(restoredState?.dataList ?: emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLastPage = remember(bookId) { mutableStateOf(restoredState?.isLastPage ?: false) }
    val search = remember(bookId) { mutableStateOf(restoredState?.search ?: "") }
    val selectedPerson = remember(bookId) {
        mutableStateOf(restoredState?.person ?: MaintainRecordPerson())
    }
    // The 1-based page that the next non-refresh loadData call fetches. loadData moves it forward
    // after each successful page that is not the last.
    val pageIndex = remember(bookId) { mutableIntStateOf(restoredState?.pageIndex ?: 1) }
    // Counts consecutive failed loads for the retry limit in loadData and starts again at 0 for
    // each bookId.
    val errIndex = remember(bookId) { mutableIntStateOf(0) }
    val inputQuery = remember { mutableStateOf("") }
    val pendingPersonId = remember { mutableLongStateOf(0L) }
    // The item key and request id of a card tap. The route-finished listener registered by
    // registerRecordEvents clears them once that transition ends.
    val eventSelectedKey = remember { mutableStateOf("") }
    val eventRequestId = remember { mutableLongStateOf(0L) }
    // derivedStateOf makes readers recompose only when the true/false result flips, not on every
    // scrolled pixel. The button shows as soon as the list leaves the very top, even by a partial
    // first item.
    val showToTop by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
        }
    }

    // 初始化数据
    LaunchedEffect(bookId) {
        // A restored state is shown as it was, with no network call, until a pull-to-refresh, a
        // search, a person change or a records.reload event triggers reload.
        if (restoredState == null) {
            reload(
                pageIndexState = pageIndex,
                lastPageState = isLastPage,
                refreshing = isRefreshing,
                scope = scope,
                loading = isLoading,
                errIndexState = errIndex,
                bookId = bookId,
                personState = selectedPerson,
                searchState = search,
                recordListState = dataList
            )
        }
    }

    // Keep the list position and filters so they can be restored on return
    DisposableEffect(bookId) {
        // Runs when the screen leaves composition and also when bookId changes. The lambda
        // captured the older bookId and its state objects, so the old book's list, filters, page
        // index and scroll positions are saved under that old bookId.
        onDispose {
            MaintainRecordReturnCache.save(
                bookId,
                MaintainRecordReturnState(
                    dataList = dataList.value,
                    isLastPage = isLastPage.value,
                    search = search.value,
                    person = selectedPerson.value,
                    pageIndex = pageIndex.intValue,
                    listIndex = listState.firstVisibleItemIndex,
                    listOffset = listState.firstVisibleItemScrollOffset,
                    selectedScroll = selectedScrollState.value
                )
            )
        }
    }

    // Registers the person, reload and route-finished listeners. The DisposableEffectResult it
    // returns removes them, and keying on bookId re-registers the person listener under the new
    // book's event name.
    DisposableEffect(bookId) {
        registerRecordEvents(
            bookId = bookId,
            personState = selectedPerson,
            pageIndexState = pageIndex,
            lastPageState = isLastPage,
            refreshing = isRefreshing,
            scope = scope,
            loading = isLoading,
            errIndexState = errIndex,
            searchState = search,
            recordListState = dataList,
            requestIdState = eventRequestId,
            selectedKeyState = eventSelectedKey
        )
    }

    // Load the next page once the last visible item reaches the end of the list
    LaunchedEffect(dataList.value.size, isLastPage.value, isLoading.value) {
        // The effect restarts whenever the list size, isLastPage or isLoading changes.
        // distinctUntilChanged alone would not emit again while the user stays at the bottom, and
        // the restart re-checks the current index against the new values.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        }.distinctUntilChanged().collect { lastVisibleIndex ->
            if (dataList.value.isNotEmpty() &&
                !isLastPage.value &&
                !isLoading.value &&
                lastVisibleIndex >= dataList.value.size - 1) {
                loadData(
                    pageIndexState = pageIndex,
                    lastPageState = isLastPage,
                    refreshing = isRefreshing,
                    scope = scope,
                    loading = isLoading,
                    errIndexState = errIndex,
                    bookId = bookId,
                    personState = selectedPerson,
                    searchState = search,
                    recordListState = dataList
                )
            }
        }
    }

    // 主界面
    Column(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.color_F0F0F0))) {
        // 筛选栏
        MaintainRecordFilterBar(
            bookId,
            search.value,
            { openContactSelector(onNavigate, bookId, selectedPerson) },
            { fireIndexEvent(showBattery) },
            { search.value = it },
            { keyword ->
                onSearchSubmit(
                    searchState = search,
                    pageIndexState = pageIndex,
                    lastPageState = isLastPage,
                    refreshing = isRefreshing,
                    scope = scope,
                    loading = isLoading,
                    errIndexState = errIndex,
                    bookId = bookId,
                    personState = selectedPerson,
                    recordListState = dataList,
                    keyword = keyword
                )
            }
        )

        // A non-zero userId means a person was chosen through the contact selector. Removing the
        // person resets it to the default MaintainRecordPerson and reloads.
        if (selectedPerson.value.userId != 0L) {
            // 已选人员层
            MaintainRecordSelectedPersonBar(
                person = selectedPerson.value,
                state = selectedScrollState,
                onRemove = {
                    onRemoveSelected(
                        personState = selectedPerson,
                        pageIndexState = pageIndex,
                        lastPageState = isLastPage,
                        refreshing = isRefreshing,
                        scope = scope,
                        loading = isLoading,
                        errIndexState = errIndex,
                        bookId = bookId,
                        searchState = search,
                        recordListState = dataList
                    )
                }
            )
        }

        // 列表
        Box(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .background(colorResource(R.color.color_F0F0F0))) {
            // An empty list that is not loading shows the placeholder instead of the Refresher, so
            // pull-to-refresh is not offered there. Otherwise, pulling calls reload with
            // fromPullRefresh true, which sets isRefreshing for the indicator and keeps loadData
            // from showing the global loading dialog.
            if (dataList.value.isEmpty() && !isLoading.value) {
                MaintainRecordEmpty(modifier = Modifier.fillMaxSize())
            } else {
                // 列表
                Refresher(
                    refreshing = isRefreshing.value,
                    onRefresh = {
                        reload(
                            pageIndexState = pageIndex,
                            lastPageState = isLastPage,
                            refreshing = isRefreshing,
                            scope = scope,
                            loading = isLoading,
                            errIndexState = errIndex,
                            bookId = bookId,
                            personState = selectedPerson,
                            searchState = search,
                            recordListState = dataList,
                            fromPullRefresh = true
                        )
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Receives the current list value. Every change to dataList recomposes this
                    // list, while the scroll position stays in the shared listState.
                    MaintainRecordList(
                        listState = listState,
                        dataList = dataList.value,
                        bookId = bookId,
                        navigationBarHeight = navigationBarHeight,
                        onNavigate = onNavigate
                    )
                }
            }

            // 回顶按钮
            if (showToTop) {
                // Drawn over the bottom-end corner of the list Box. animateScrollToItem suspends,
                // so it runs in the composition scope.
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = navigationBarHeight + 50.dp, end = 10.dp)
                        .size(42.dp)
                        .clickable { scope.launch { listState.animateScrollToItem(0) } }
                )
            }
        }

    }
}


/**
 * Thin read and write wrappers over the state objects. The helpers below take the state holders
 * themselves, so a write made inside a coroutine is a snapshot write that recomposes the screen.
 */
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
private fun setRecordList(state: MutableState<List<MaintainRecordItem>>, value: List<MaintainRecordItem>) {
    state.value = value
}
private fun setPageIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun setErrIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun setSearch(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setPerson(state: MutableState<MaintainRecordPerson>, value: MaintainRecordPerson) {
    state.value = value
}
private fun setSelectedKey(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setRequestId(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun isScrolledPastFive(listState: LazyListState): Boolean =
    listState.firstVisibleItemIndex > 5

/**
 * Holds one running load job per loading-state object, so a refresh can cancel the load that is
 * still running for the same screen. Entries are removed when their job completes, unless a newer
 * job has already replaced them.
 */
private val activeLoadJobs = mutableMapOf<MutableState<Boolean>, Job>()

/**
 * Fetches one page and stores it in the given states. refresh = true fetches page 1 and replaces
 * the list, and otherwise the page in pageIndexState is merged onto the current list. On a failure
 * the call counts the error in errIndexState and relaunches itself after RETRY_DELAY_MS, until
 * MAX_RETRY_COUNT consecutive failures have been reached.
 */
internal fun loadData(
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
    // Page loads from scrolling are dropped while any load is running. A refresh always goes
    // through, because it must replace stale data even mid-load.
    if (getLoading(loading) && !refresh) {
        return
    }
    // Cancels the previous load for this screen, so an older page cannot land after the refreshed
    // page 1 and merge into it.
    if (refresh) {
        activeLoadJobs[loading]?.cancel()
    }
    setLoading(loading, true)
    // The page is fixed before launching, so the request and the pageIndex update after success
    // use the same number even if the state changes meanwhile.
    val targetPage = if (refresh) 1 else getPageIndex(pageIndexState)
    activeLoadJobs[loading] = scope.launch {
        // The blocking loading dialog shows only for a refresh that is neither a pull-to-refresh,
        // which has its own indicator, nor a retry, because retries run with errIndex above 0.
        val showGlobalLoading = refresh && !getRefreshing(refreshing) && getErrIndex(errIndexState) == 0
        if (showGlobalLoading) {
            Uni.showLoading()
        }
        var shouldRetry = false
        runCatching {
            fetchMaintainRecordList(
                bookId = bookId,
                username = getPerson(personState),
                searchText = getSearch(searchState),
                page = targetPage
            )
        }.onSuccess { result ->
            setRecordList(
                recordListState,
                if (refresh) result.list else mergeMaintainRecords(getRecordList(recordListState), result.list)
            )
            // Example: page 1 succeeds and is not the last, so pageIndex becomes 2 for the next
            // scroll load. When a page is the last, pageIndex stays on it and isLastPage blocks
            // further loads.
            setLastPage(lastPageState, result.isLastPage)
            if (!result.isLastPage) {
                setPageIndex(pageIndexState, targetPage + 1)
            } else {
                setPageIndex(pageIndexState, targetPage)
            }
            // The failure counter resets on success, and again once the retries run out.
            setErrIndex(errIndexState, 0)
        }.onFailure { throwable ->
            if (throwable is CancellationException) {
                // Cancellation comes from a newer refresh or from the scope ending. Rethrowing
                // skips the loading and refreshing resets below, so a newer load that has already
                // set loading to true keeps that flag.
                if (showGlobalLoading) {
                    Uni.hideLoading()
                }
                throw throwable
            }
            // Only the message is logged, not the stack trace.
            logger.error("[MaintainRecord] loadData error", throwable.message)
            // Retry up to 20 consecutive failures
            if (getErrIndex(errIndexState) < MAX_RETRY_COUNT) {
                // Example: the first failure moves errIndex from 0 to 1 and schedules a retry. The
                // 20th failure moves it from 19 to 20, and the 21st finds 20, which is not below
                // the limit.
                setErrIndex(errIndexState, getErrIndex(errIndexState) + 1)
                shouldRetry = true
            } else {
                // After the limit is reached the counter returns to 0 and no retry is scheduled.
                // The list keeps what it had, and the next load starts a fresh run of retries.
                setErrIndex(errIndexState, 0)
            }
        }
        // The flags are cleared before the retry delay, because the retry call would otherwise
        // return at the loading guard when refresh is false.
        setLoading(loading, false)
        setRefreshing(refreshing, false)
        if (showGlobalLoading) {
            Uni.hideLoading()
        }
        if (!shouldRetry) return@launch
        // Waits half a second before trying the same page again with the same refresh flag.
        delay(RETRY_DELAY_MS)
        // A retry is a new loadData call that launches its own job and replaces this job's entry
        // in activeLoadJobs.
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
    }.also { job ->
        job.invokeOnCompletion {
            // The identity check matters because a cancelled older job can complete after a newer
            // job was stored under the same key. Removing the entry without the check would drop
            // the newer job, and the next refresh could not cancel it.
            if (activeLoadJobs[loading] === job) activeLoadJobs.remove(loading)
        }
    }
}

/**
 * Starts over from page 1 with isLastPage cleared, then calls loadData with refresh = true, so any
 * running load is cancelled and the fetched page replaces the list.
 */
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
    setPageIndex(pageIndexState, 1)
    setLastPage(lastPageState, false)
    // true only for pull-to-refresh. A later successful or failed load sets it back to false.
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

/**
 * Called when the search field is submitted. It stores the submitted keyword and reloads from page
 * 1. Typing alone only updates the search state and does not fetch.
 */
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
    // The keyboard is hidden first, so the results are not covered while they load.
    Uni.hideKeyboard()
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

/**
 * Clears the selected person and reloads from page 1 with the current search text.
 */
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

/**
 * Handles a tap on a record card. A record without an order shows a toast and goes nowhere.
 * Otherwise the card's key and a fresh request id are stored so the card stays highlighted, and
 * the details route is emitted with that id so the route-finished event can be matched to this
 * tap.
 */
internal fun onItemClick(
    emit: (String, Map<String, Any?>) -> Unit,
    selectedKeyState: MutableState<String>,
    requestIdState: MutableLongState,
    item: MaintainRecordItem
) {
    Uni.hideKeyboard()
    if (!item.hasOrder) {
        // Shows the record's own result text, or the fixed message when that text is blank.
        Uni.showToast(item.result.ifBlank { "请检查VIN是否正确" })
        return
    }
    // System.nanoTime gives each tap a distinct, non-zero id in practice, so the finish event of
    // an earlier transition does not match a later tap.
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

/**
 * Subscribes the screen to three bus events: the person chosen for this book, global reload
 * requests, and the end of route transitions. The returned result unsubscribes each listener with
 * the same reference that was registered.
 */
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
    // This name must equal the event parameter that openContactSelector sends to the selector
    // page, because that is how the chosen person comes back.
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
    return onDispose {
        EventUtil.off(personEvent, personListener)
        EventUtil.off("records.reload", reloadListener)
        EventUtil.off("main.routeTransition.finished", routeListener)
    }
}

/**
 * Turns the event payload into a person and reloads. A payload that is not a map becomes the
 * default MaintainRecordPerson, which hides the selected-person bar.
 */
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

/**
 * The payload is not read. Each records.reload event reloads from page 1 with the current person
 * and search text.
 */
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
    // A finished id of 0 is ignored, so it never matches the reset value stored after an earlier
    // finish. The highlight clears only for the transition this screen started.
    val data = payload.asMap()
    val finishedRequestId = data?.get("__routeTransitionRequestId").asLong()
    if (finishedRequestId != 0L && finishedRequestId == getRequestId(requestIdState)) {
        setSelectedKey(selectedKeyState, "")
        setRequestId(requestIdState, 0L)
    }
}

/**
 * Opens the contact selector with the current person as the preselected item and an empty item
 * list. The selector reports back through the records.person event of this book, which
 * onPersonEvent handles.
 */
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

/**
 * Hides the keyboard and fires records-index with index 2 when hasData is true and 0 when it is
 * false. The screen passes showBattery as hasData.
 */
internal fun fireIndexEvent(hasData: Boolean) {
    Uni.hideKeyboard()
    EventUtil.fire("records-index", mapOf("index" to if (hasData) 2 else 0))
}

internal fun updateSearchFromInput(
    searchState: MutableState<String>,
    value: String
) {
    setSearch(searchState, value)
}

// The record cards. A tapped card stays highlighted until the details page it opens has finished
// its transition.
@Composable
private fun MaintainRecordList(
  listState: LazyListState,
  dataList: List<MaintainRecordItem>,
  bookId: Long,
  navigationBarHeight: Dp,
  onNavigate: (String, Map<String, Any?>) -> Unit
) {
  // Tap highlight state local to the list, separate from the parent's eventSelectedKey. Its own
  // route-finished listener clears it when the matching transition ends.
  val navigationPressedKey = remember { mutableStateOf("") }
  val navigationTransitionRequestId = remember { mutableLongStateOf(0L) }
  DisposableEffect(Unit) {
    val routeListener = EventUtil.on("main.routeTransition.finished") { payload ->
      onRouteFinished(navigationTransitionRequestId, navigationPressedKey, payload)
    }
    onDispose { EventUtil.off("main.routeTransition.finished", routeListener) }
  }
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    state = listState,
    contentPadding = PaddingValues(bottom = navigationBarHeight)
  ) {
    // Items are keyed by stableKey, so Compose keeps each card's state and scroll anchor across
    // refreshes and merges. LazyColumn needs these keys to be unique, and mergeMaintainRecords
    // keeps them unique when pages are appended.
    items(count = dataList.size, key = { dataList[it].stableKey }) { index ->
      MaintainRecordItemContent(dataList, index, bookId, onNavigate, navigationPressedKey, navigationTransitionRequestId)
    }
  }
}

private fun scrollListToTop(scope: CoroutineScope, listState: LazyListState) {
  scope.launch {
    listState.scrollToItem(0)
  }
}

@Composable
private fun MaintainRecordFilterBar(
  bookId: Long,
  search: String,
  onPersonClick: () -> Unit,
  onFilterClick: () -> Unit,
  onSearchChange: (String) -> Unit,
  onSearchSubmit: (String) -> Unit
) {
  // Fixed 50dp white bar: an optional person button, the filter button, and a search field that
  // takes the rest of the width.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(colorResource(R.color.color_FFFFFF)),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The person selector appears only when the screen is bound to a book.
    if (bookId != 0L) {
      MaintainRecordSelectorButton(
        text = "查询人",
        modifier = Modifier
          .padding(start = 15.dp)
          .height(40.dp)
          .clickable { onPersonClick() }
      )
    }
    MaintainRecordSelectorButton(
      text = "维保记录",
      modifier = Modifier
        .padding(start = 15.dp, end = 15.dp)
        .height(40.dp)
        .clickable { onFilterClick() }
    )
    // The field shows the parent's search state. Each change only updates that state, and a submit
    // triggers the reload.
    SearchInputBar(
      modifier = Modifier
        .weight(1f)
        .padding(end = 15.dp),
      placeholder = "模糊搜索",
      text = search,
      onTextChange = onSearchChange,
      onTextSubmit = onSearchSubmit
    )
  }
}

/**
 * A label with a small down arrow. The click and the sizing come in through modifier.
 */
@Composable
private fun MaintainRecordSelectorButton(
  text: String,
  modifier: Modifier = Modifier
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = text,
      color = colorResource(R.color.color_000000),
      fontSize = getDisplayService().getFontSize(14f).sp
    )
    Image(
      painter = painterResource(R.drawable.book_down),
      contentDescription = null,
      modifier = Modifier
        .padding(start = 3.dp)
        .size(10.dp)
    )
  }
}

/**
 * Bar showing the selected person: the person's name in a horizontally scrollable row
 * and a remove button; tapping either calls [onRemove].
 */
@Composable
private fun MaintainRecordSelectedPersonBar(
    person: MaintainRecordPerson,
    state: ScrollState,
    onRemove: () -> Unit
) {
    // The inner row scrolls horizontally with the ScrollState passed in, which the screen saves
    // and restores through the return cache, so a long name keeps its scroll position.
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp).background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f)
                .horizontalScroll(state = state)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.height(22.dp)
                    .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
                    .padding(horizontal = 10.dp)
                    .clickable(onClick = onRemove),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = person.name,
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(11f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Image(
                    painter = painterResource(R.drawable.close),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 5.dp).size(9.dp)
                )
            }
            // Leaves 30dp after the chip, so the end of the chip can scroll clear of the fixed
            // delete button.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // Fixed 45dp tap area at the right edge. It also calls onRemove, so the person can be
        // removed without scrolling to the chip.
        Box(
            modifier = Modifier
                .width(45.dp)
                .fillMaxHeight()
                .padding(end = 15.dp)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

// Empty-state placeholder and the maintenance record card, which lays out
// the brand logo, the header, the VIN row and the record rows.
@Composable
private fun MaintainRecordEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.no_info),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 20.dp)
                .size(100.dp)
        )
    }
}

/**
 * One record card. A live press or navigationPressed turns the background to the pressed color.
 * navigationPressed comes from the caller and keeps the card highlighted while its details page
 * opens. A record without a sub-record shows one user row, and one with a sub-record shows the
 * insurance and maintenance rows.
 */
@Composable
internal fun MaintainRecordCard(
    item: MaintainRecordItem,
    bookId: Long,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // A dedicated interaction source lets collectIsPressedAsState drive the background color.
    // Passing null as the indication means the color change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .fillMaxWidth()
            .background(
                color = colorResource(
                    if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF
                ),
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(top = 15.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        AsyncImage(
            model = item.brandLogo,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 15.dp, top = 5.dp)
                .size(30.dp),
            contentScale = ContentScale.Fit
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            MaintainRecordHeader(item = item)
            MaintainRecordVinRow(item = item, bookId = bookId)
            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                color = colorResource(R.color.color_F0F0F0)
            )
            // maintainRecord is null when the raw data had no sub-record map or an empty one, and
            // the card then falls back to the single user row.
            val subItem = item.maintainRecord
            if (subItem == null) {
                MaintainRecordSingleUserRow(user = item.user, date = item.date)
            } else {
                MaintainRecordCombinedRows(item = item, subItem = subItem, bookId = bookId)
            }
            // With an order, the tip is shown only when its text is not blank. Without an order,
            // the failure reason takes its place.
            if (item.hasOrder) {
                if (item.maintainRecordTip.isNotBlank()) {
                    MaintainRecordTip(item.maintainRecordTip)
                }
            } else {
                MaintainRecordFailureReason(item.result)
            }
        }
    }
}

/**
 * Brand name on the left, cut off after one line, and the query status on the right. Both turn red
 * when the record has no order.
 */
@Composable
private fun MaintainRecordHeader(
    item: MaintainRecordItem
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.brandName,
            modifier = Modifier.weight(1f),
            color = if (item.hasOrder) colorResource(id = R.color.color_000000)
            else colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Text(
            text = if (item.hasOrder) "查询成功" else "查询失败",
            modifier = Modifier.padding(start = 8.dp),
            color = if (item.hasOrder) colorResource(id = R.color.color_008000)
            else colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
    }
}

/**
 * The VIN, in red when there is no order. The right side appears only for records with an order
 * and shows the price when bookId is 0, otherwise the remaining count.
 */
@Composable
private fun MaintainRecordVinRow(
    item: MaintainRecordItem,
    bookId: Long
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.vin,
            modifier = Modifier.weight(1f),
            color = if (item.hasOrder) colorResource(id = R.color.color_454545)
            else colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        if (item.hasOrder) {
            Text(
                text = if (bookId == 0L) "￥ ${item.totalPriceText()}" else "剩余 ${item.count} 次",
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}

/**
 * The user's portrait and name on the left, with the name fixed at 95dp and cut off, and the date
 * on the right.
 */
@Composable
private fun MaintainRecordSingleUserRow(
    user: MaintainRecordUser,
    date: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MaintainRecordPortrait(user = user)
            Text(
                text = user.name,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.width(95.dp),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        Text(
            text = date,
            modifier = Modifier.padding(start = 8.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

// A bookId of 0 shows prices; otherwise the remaining count is shown.
@Composable
private fun MaintainRecordCombinedRows(
    item: MaintainRecordItem,
    subItem: MaintainRecordSubItem,
    bookId: Long
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The insurance row for the main item. Its price text falls back to price.toString() when
        // priceText is blank before it is passed to trimTrailingZeroFraction, and it always uses
        // the success icon.
        MaintainRecordCombinedRow(
            user = item.user,
            date = item.date,
            text = if (bookId == 0L) {
                "出险￥${FormatUtil.trimTrailingZeroFraction(
                    item.priceText.ifBlank { item.price.toString() }
                )}"
            } else {
                "剩余 ${item.count} 次"
            },
            textColor = colorResource(R.color.color_8B8B8B),
            icon = R.drawable.success_icon,
        )
        // The maintenance row for the sub-record, placed 15dp below. Without an order it switches
        // to red text and the fail icon.
        MaintainRecordCombinedRow(
            user = subItem.user,
            date = subItem.date,
            text = if (bookId == 0L) {
                "维保￥${FormatUtil.trimTrailingZeroFraction(
                    subItem.priceText.ifBlank { subItem.price.toString() }
                )}"
            } else {
                "剩余 ${subItem.count} 次"
            },
            textColor = if (subItem.hasOrder) {
                colorResource(R.color.color_8B8B8B)
            } else {
                colorResource(R.color.color_C40000)
            },
            icon = if (subItem.hasOrder) {
                R.drawable.success_icon
            } else {
                R.drawable.fail_icon
            },
            modifier = Modifier.padding(top = 15.dp),
        )
        // A failed sub-query shows its own reason under the rows. MaintainRecordCard's failure
        // line covers only the main item's hasOrder.
        if (!subItem.hasOrder) {
            MaintainRecordFailureReason(result = subItem.result)
        }
    }
}

// Combined row: portrait with the user's name and a date on the left,
// a trailing text with an icon on the right.
@Composable
private fun MaintainRecordCombinedRow(
    user: MaintainRecordUser,//用户信息
    date: String,
    text: String,
    textColor: Color,
    @DrawableRes icon: Int,
    modifier: Modifier = Modifier
){
    Row (
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = modifier.fillMaxWidth()
    ){

        // The weight makes the name and date column take the free width, so the price or count
        // text and the icon on the right keep their natural size.
        Row (
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.weight(1f)
        ){
            MaintainRecordPortrait(user = user)
            Column (
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ){
                Text(
                    text = user.name,
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = date,
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

        }

        Row (
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.padding(start = 8.dp)
        ) {
            Text(
                text = text,
                color = textColor,
                fontSize = displayService.getFontSize(13f).sp,
                modifier = Modifier.padding(end = 8.dp)
            )
            Image(
                painter = painterResource(id = icon),
                contentDescription = null,
                modifier = Modifier.size(17.dp)
            )
        }


    }
}

// Portrait and failure-reason widgets of the maintain record screen.

// Shows nothing when the user has no portrait URL.
@Composable
private fun MaintainRecordPortrait(user: MaintainRecordUser) {
    if (user.portraitUrl.isBlank()) return
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .padding(end = 5.dp)
            .size(28.dp)
    ) {
        // A 28dp background image sits behind a 25dp circular crop of the portrait, so it shows as
        // a ring around the picture.
        Image(
            modifier = Modifier.size(28.dp),
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null
        )
        AsyncImage(
            model = user.portraitUrl,
            contentDescription = null,
            modifier = Modifier
                .size(25.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun MaintainRecordFailureReason(result: String) {
    // Puts the server's result text into a fixed sentence and shows it in red below the row.
    Text(
        modifier = Modifier.padding(top = 10.dp),
        text = "查询失败原因：${result}（新查询将不再扣费）。",
        color = colorResource(id = R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(14f).sp,
        lineHeight = getDisplayService().getFontSize(16f).sp
    )
}

// Composables that draw the maintenance tip and the list footer, and a helper that
// merges two lists of maintenance records by their stable key.

@Composable
private fun MaintainRecordTip(text: String) {
  // A red heading with a label and an icon on one line, then the tip text on the line below it.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 10.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = "温馨提示：",
        color = colorResource(R.color.color_C40000),
        fontSize = displayService.getFontSize(12f).sp
      )
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "点击查询",
          color = colorResource(R.color.color_000000),
          fontSize = displayService.getFontSize(12f).sp
        )
        Icon(
          "\ueac3",
          13f,
          iconColor = colorResource(R.color.color_A9A9A9),
        )
      }
    }
    Text(
      text = text,
      modifier = Modifier.padding(top = 2.dp),
      color = colorResource(R.color.color_C40000),
      fontSize = displayService.getFontSize(12f).sp
    )
  }
}

@Composable
private fun MaintainRecordFooter(isLastPage: Boolean) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (!isLastPage) {
      // 底部的补充加载块
      CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = colorResource(R.color.color_8B8B8B),
        strokeWidth = 2.dp
      )
      Text(
        text = "正在拼命拉取...",
        modifier = Modifier.padding(start = 5.dp),
        color = colorResource(R.color.color_C4C4C4),
        fontSize = displayService.getFontSize(14f).sp
      )
    } else {
      Text(
        text = "-- 没有更多了 --",
        color = colorResource(R.color.color_C4C4C4),
        fontSize = displayService.getFontSize(14f).sp
      )

    }
  }
}

/**
 * Appends a page to the list and drops duplicates by stableKey. associateBy keeps each key's first
 * position but takes the later value. Example: old [A, B] and new [B', C] give [A, B', C].
 */
private fun mergeMaintainRecords(
  oldList: List<MaintainRecordItem>,
  newList: List<MaintainRecordItem>
): List<MaintainRecordItem> {
  // An empty page returns oldList itself, so the list state is set to the same contents.
  if (newList.isEmpty()) return oldList
  val map = oldList
    .plus(newList)
    .associateBy { it.stableKey }
  return map.values.toList()
}

// Fetching the maintain record list and converting raw maps into person, item, sub-item and user models.
private const val maintainRecordPageSize = 10

/**
 * Runs one paged POST on the IO dispatcher and returns the mapped records and the last-page flag.
 * A non-200 code on page 1 throws, which sends loadData into its retry path.
 */
private suspend fun fetchMaintainRecordList(
    bookId: Long,
    username: MaintainRecordPerson,
    searchText: String,
    page: Int,
): MaintainRecordResult {
    return withContext(Dispatchers.IO) {
        val userService = getUserService()
        // The request carries the book, the logged-in user's runtime id, the selected person's
        // userId, the search text and the page. The page size is fixed at 10.
        val queryMap = mapOf(
            "bookId" to bookId,
            "userId" to userService.runtimeUserId,
            "personId" to username.userId,
            "search" to searchText,
            "currentPage" to page,
            "pageSize" to maintainRecordPageSize,
        )
        // 分页查询养护记录列表
        val result = getHttpManager().post<Map<String, Any?>>("maintainRecord/get/records", queryMap)

        // Only 200 counts as success. The body is read only on that branch.
        val code = result.responseCode()
        if (code != 200) {
            // A failed first page is raised as an error, so the shown records stay and the request
            // is retried; a failure on page 2 or later is reported as last, which ends paging.
            if (page == 1) throw IllegalStateException("responseCode $code")
            MaintainRecordResult(isLastPage = page > 1)
        } else {
            // A missing data map or list gives no records instead of an error.
            val data = result["data"].asMap()

            val records = data?.get("list").asRecordList().map { it.toMaintainRecordItem() }
            val pageInfo = data?.get("pageInfo").asMap()
            // Uses pageInfo.isLastPage when given. The value passed to asBoolean is whether fewer
            // than 10 records came back, so 7 records give true and 10 give false.
            val isLastPage = pageInfo?.get("isLastPage").asBoolean(records.size < maintainRecordPageSize)

            MaintainRecordResult(
                list = records,
                isLastPage = isLastPage,
            )
        }
    }
}

/**
 * Reads a person from an event payload. userId is taken from the userId key, and from id when
 * userId is absent or null. The whole map is kept as rawData.
 */
private fun Any?.toMaintainRecordPerson(): MaintainRecordPerson {
    val map = asMap() ?: return MaintainRecordPerson()
    return MaintainRecordPerson(
        userId = (map["userId"] ?: map["id"]).asLong(),
        name = map["name"].asString(),
        rawData = map,
    )
}

/**
 * Maps one raw record to MaintainRecordItem and keeps the source map as rawData.
 */
private fun Map<String, Any?>.toMaintainRecordItem(): MaintainRecordItem {
    val user = get("user").asMap().toMaintainRecordUser()
    val subRecord = get("maintainRecord").asMap()
    // A missing or empty sub-record map gives null, which MaintainRecordCard draws as the single
    // user row.
    val subItem = subRecord?.takeIf { it.isNotEmpty() }?.toMaintainRecordSubItem()
    // The raw price is read twice: as text for display and as a number for the fallback when that
    // text is blank.
    val priceRaw = get("price")

    return MaintainRecordItem(
        id = get("id").asString(),
        orderId = get("orderId").asString(),
        brandLogo = get("brandLogo").asString(),
        brandName = get("brandName").asString(),
        vin = get("vin").asString(),
        priceText = priceRaw.asString(),
        price = priceRaw.asDouble(),
        count = get("count").asInt(),
        date = get("date").asString(),
        result = get("result").asString(),
        user = user,
        maintainRecord = subItem,
        maintainRecordTip = get("maintainRecordTip").asString(),
        reportUrl = get("reportUrl").asString(),
        token = get("token").asString(),
        configImg = get("configImg").asString(),
        rawData = this,
    )
}

/**
 * Same field mapping as the main item, without the brand, VIN and report fields.
 */
private fun Map<String, Any?>.toMaintainRecordSubItem(): MaintainRecordSubItem {
    val priceRaw = get("price")
    return MaintainRecordSubItem(
        id = get("id").asString(),
        orderId = get("orderId").asString(),
        priceText = priceRaw.asString(),
        price = priceRaw.asDouble(),
        count = get("count").asInt(),
        date = get("date").asString(),
        result = get("result").asString(),
        user = get("user").asMap().toMaintainRecordUser(),
        rawData = this,
    )
}

/**
 * A missing user map gives the default MaintainRecordUser. Its portrait URL decides whether
 * MaintainRecordPortrait draws anything.
 */
private fun Map<String, Any?>?.toMaintainRecordUser(): MaintainRecordUser {
    if (this == null) {
        return MaintainRecordUser()
    }
    return MaintainRecordUser(
        name = get("name").asString(),
        portraitUrl = get("portraitUrl").asString(),
        rawData = this,
    )
}

/**
 * Numbers convert directly. Strings are parsed, so "12.5" gives 12.5, while "abc", null or any
 * other type gives defaultValue (0.0).
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}
