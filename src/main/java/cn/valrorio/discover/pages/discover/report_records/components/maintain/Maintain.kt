/*
 * Shows a paged list of maintenance query records, optionally filtered by a chosen person and a
 * search text, and restores that list when the user returns to the screen. ReportRecordsMaintain
 * owns all screen state as Compose state holders and passes them into plain functions. reload
 * resets to page 1 and calls loadData, which fetches one page on a coroutine through
 * fetchMaintainRecords, replaces or merges the list, and retries failed requests after a short
 * delay. EventUtil listeners registered in createRecordsEffect let other screens trigger a reload,
 * deliver a chosen contact, or end a tapped card's highlight. On dispose, the list, filters,
 * counters and scroll positions are saved to MaintainReturnCache by bookId, and the next
 * composition for that bookId restores them instead of fetching.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.foundation.ScrollState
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
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.FormatUtil
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MAINTAIN_DETAILS_ROUTE = "pages/discover/car_maintain/details/details"

/**
 * Upper bound on consecutive failures counted in errIndex. A failure with errIndex below 20
 * schedules a retry, so there are at most 20 retries. A failure at 20 resets the counter to 0 and
 * loading stops until the user acts again.
 */
private const val MAX_RETRY_COUNT = 20

/**
 * Sent as pageSize, and also the threshold fetchMaintainRecords uses to guess isLastPage when the
 * server gives no pageInfo flag.
 */
private const val PAGE_SIZE = 10

/**
 * Pause in milliseconds between a failed load and its retry, so a failing server is not hit in a
 * tight loop.
 */
private const val RETRY_DELAY_MS = 500L

private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"

/**
 * Shared by every load in this file; failures are logged with the exception message only.
 */
private val logger = Logger("DiscoverReportRecordsMaintain")

/**
 * Empties MaintainReturnCache from outside this file. The screen only skips its initial fetch when
 * restore returns a saved state for the bookId.
 */
fun clearMaintainReturnCache() {
    MaintainReturnCache.clear()
}

/**
 * A bookId of 0 means no book. The filter bar then hides the person selector, and cards show
 * prices instead of remaining counts.
 */
@Composable
fun Maintain(
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ReportRecordsMaintain(bookId = bookId, onNavigate = onNavigate)
}

/**
 * Int overload that only widens bookId to Long, so both call styles reach the same screen.
 */
@Composable
fun Maintain(
    bookId: Int,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ReportRecordsMaintain(bookId = bookId.toLong(), onNavigate = onNavigate)
}

// Maintain records page: filter bar, selected person bar, record list and the
// floating back-to-top button.
@Composable
fun ReportRecordsMaintain(
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Every load, retry and scroll-to-top runs in this composition-bound scope, so in-flight
    // requests are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // 会话缓存：切到其他页面后再返回，恢复搜索条件、已选人员、列表数据和滚动位置。
    val restored = remember(bookId) { MaintainReturnCache.restore(bookId) }
    // The list starts at the saved first item and pixel offset, so a return lands where the user
    // left off; without a saved state it starts at the top.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restored?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restored?.listOffset ?: 0
    )
    val selectedPersonScrollState = rememberScrollState(initial = restored?.selectedScroll ?: 0)
    // Bottom system-bar inset converted to dp. It pads the end of the list and lifts the to-top
    // button above the navigation bar.
    val bottomPadding = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // Keyed on bookId so another book gets fresh holders, each seeded from that book's restored
    // state or from empty defaults.
    val dataList = remember(bookId) { mutableStateOf<List<MaintainRecordItem>>(restored?.dataList ?: emptyList()) }

    // Not keyed on bookId: the search-text and judgeIndex states carry over when bookId changes.
    val isLoading = remember(bookId) { mutableStateOf(false) }
    val isRefresh = remember(bookId) { mutableStateOf(false) }
    // isLastPage drives the footer text and tells the load-more collector when to stop asking for
    // pages.
    val isLastPage = remember(bookId) { mutableStateOf(restored?.isLastPage ?: false) }
    val search = remember(bookId) { mutableStateOf(restored?.search ?: "") }
    val selectedPerson = remember(bookId) { mutableStateOf(restored?.person ?: MaintainPerson()) }
    // pageIndex is 1-based and records the page most recently requested by loadData.
    val pageIndex = remember(bookId) { mutableIntStateOf(restored?.pageIndex ?: 1) }
    // errIndex counts consecutive failed loads. A nonzero value also suppresses the blocking
    // loading overlay on retries.
    val errIndex = remember(bookId) { mutableIntStateOf(restored?.errIndex ?: 0) }
    // Receives the stableKey of the tapped card and is passed on as selectedKey to highlight it.
    val handleSearchText = remember { mutableStateOf("") }
    // Holds the nanoTime id of the latest card tap and is passed on as routeRequestId; 0 means no
    // transition is pending.
    val judgeIndex = remember { mutableLongStateOf(0L) }

    // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel.
    val showToTop by remember {
        derivedStateOf { isScrolledPastThreshold(listState) }
    }

    // Only a fresh entry fetches. A restored entry shows the cached list with no request until the
    // user refreshes, searches or changes the person.
    LaunchedEffect(bookId) {
        if (restored == null) {
            // 非恢复进入时重新加载列表。
            reload(
                isLoading = isLoading,
                pageIndex = pageIndex,
                scope = coroutineScope,
                isRefresh = isRefresh,
                dataList = dataList,
                errIndex = errIndex,
                bookId = bookId,
                person = selectedPerson,
                search = search,
                isLastPage = isLastPage
            )
        }
    }

    // On dispose the event listeners are removed first, then a snapshot of the current state and
    // scroll positions is saved. Because the effect is keyed on bookId, switching books saves the
    // old book's state before the new one starts.
    DisposableEffect(bookId) {
        val recordsEffect = createRecordsEffect(bookId, isLoading, pageIndex, coroutineScope, isRefresh, dataList, errIndex, selectedPerson, search, isLastPage, judgeIndex, handleSearchText, listState, selectedPersonScrollState)
        onDispose {
            recordsEffect.dispose()
            MaintainReturnCache.save(
                bookId,
                MaintainReturnState(
                    dataList.value, isLastPage.value, search.value, selectedPerson.value, pageIndex.intValue, errIndex.intValue,
                    listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, selectedPersonScrollState.value
                )
            )
        }
    }

    // Watches the last visible list item to decide on loading more records.
    LaunchedEffect(dataList.value.size, isLastPage.value, isLoading.value) {
        // Emits the index of the last visible item, or -1 when nothing is laid out.
        // distinctUntilChanged passes each new index to the collector only once. The effect
        // restarts whenever list size, isLastPage or isLoading changes, so the collector always
        // sees current values.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect(ReportRecordsLoadMoreCollector(dataList, isLastPage, isLoading, coroutineScope, isRefresh, pageIndex, errIndex, bookId, selectedPerson, search))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Read once here so the filter bar recomposes with each edit, while search.value is
        // written back through onSearchChange.
        val keyword = search.value

        // Typing only updates the search text. Submitting also hides the keyboard and reloads from
        // page 1 with that text.
        MaintainFilterBar(
            bookId = bookId,
            search = keyword,
            onSearchChange = { search.value = it },
            onSearchSubmit = {
                onSearchConfirm(
                    search = search,
                    text = it,
                    isLoading = isLoading,
                    pageIndex = pageIndex,
                    scope = coroutineScope,
                    isRefresh = isRefresh,
                    dataList = dataList,
                    errIndex = errIndex,
                    bookId = bookId,
                    person = selectedPerson,
                    isLastPage = isLastPage
                )
            },
            onPersonClick = {
                openContactSelector(onNavigate, bookId, selectedPerson)
            },
            onFilterClick = { fireRecordsIndex() }
        )

        // The selected-person bar is hidden while userId is 0. Removing the person through
        // onRemoveSelected resets it and reloads.
        if (selectedPerson.value.userId != 0L) {
            MaintainSelectedPersonBar(
                person = selectedPerson.value,
                selectedScrollState = selectedPersonScrollState,
                onRemove = {
                    onRemoveSelected(
                        selectedPerson,
                        isLoading,
                        pageIndex,
                        coroutineScope,
                        isRefresh,
                        dataList,
                        errIndex,
                        bookId,
                        search,
                        isLastPage
                    )
                }
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // The empty image appears only when there are no records and no load is running.
            // During the first load, the Refresher with an empty list is shown instead.
            if (dataList.value.isEmpty() && !isLoading.value) {
                MaintainEmpty(modifier = Modifier.fillMaxSize())
            } else {
                // Pull-to-refresh goes through reloadAfterChange with refreshing = true, so the
                // Refresher's own indicator shows instead of the blocking overlay.
                Refresher(
                    refreshing = isRefresh.value,
                    onRefresh = {
                        reloadAfterChange(isLoading, pageIndex, coroutineScope, isRefresh, dataList, errIndex, bookId, selectedPerson, search, isLastPage)
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
                    MaintainRecordList(bottomPadding, listState, dataList, bookId, onNavigate, isLastPage, handleSearchText, judgeIndex)
                }
            }
            // Shown once the list has scrolled past its first item or more than 120 px into it;
            // see isScrolledPastThreshold.
            if (showToTop) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 60.dp + bottomPadding)
                        .size(42.dp)
                        .clickable {
                            // Only animates the list back to item 0; nothing is fetched.
                            launchMaintainReload(coroutineScope, listState)
                        }
                )
            }
        }
    }
}


private val emptyNavigator: (String, Map<String, Any?>) -> Unit = { _, _ -> }

/**
 * These accessors read and write the holders directly. Any composable reading the same holder
 * recomposes after a write.
 */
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

private fun setDataList(state: MutableState<List<MaintainRecordItem>>, value: List<MaintainRecordItem>) {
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

private fun setPerson(state: MutableState<MaintainPerson>, value: MaintainPerson) {
    state.value = value
}

private fun setSelectedKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRouteRequestId(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Example: item 0 scrolled by 121 px gives true, item 0 at 120 px gives false, and any offset on
 * item 1 gives true.
 */
private fun isScrolledPastThreshold(state: LazyListState): Boolean =
    state.firstVisibleItemIndex > 0 ||
        state.firstVisibleItemScrollOffset > 120

/**
 * Loads one page into dataList. When refresh is true it requests page 1 and replaces the list;
 * otherwise it requests the next page and merges the result. The person is captured before the
 * request and compared afterwards, a change of person triggers a fresh load from page 1, and a
 * failure schedules a delayed retry of the same kind of load. Only one load runs at a time because
 * of the isLoading guard.
 */
internal fun loadData(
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
    // Drops overlapping calls. Callers such as reload or scroll-triggered loads are ignored while
    // a request is running.
    if (getIsLoading(isLoading)) {
        return
    }
    // Set synchronously before launching, so a second call in the same frame already sees the
    // guard.
    setIsLoading(isLoading, true)
    if (refreshing) {
        setIsRefresh(isRefresh, true)
    }
    // Pages hold 10 records; loading more asks for the page after the last one loaded.
    val targetPage = if (!refresh) 1 + (getDataList(dataList).size + 9) / 10 else 1
    // Worked number for the next-page formula: with 20 records, (20 + 9) / 10 = 2, so targetPage
    // is 3; with an empty list it is 1.
    setPageIndex(pageIndex, targetPage)
    scope.launch {
        // The blocking overlay shows only for a non-pull refresh on its first attempt. Retries
        // carry errIndex > 0, so they never show it again.
        val showLoading = refresh && !refreshing && getErrIndex(errIndex) == 0
        if (showLoading) {
            Uni.showLoading()
        }
        // Captured before the request, so a person picked while the request is in flight can be
        // detected afterwards.
        val requestedPerson = getPerson(person)
        var retry = false
        runCatching {
            fetchMaintainRecords(bookId, requestedPerson, getSearch(search), targetPage)
        }.onSuccess { result ->
            if (getPerson(person).userId != requestedPerson.userId) {
                return@onSuccess
            }
            setDataList(
                dataList,
                if (refresh) result.list else mergeMaintainRecords(getDataList(dataList), result.list),
            )
            setIsLastPage(isLastPage, result.isLastPage)
            // A success clears the failure streak, so the next refresh may show the overlay again.
            setErrIndex(errIndex, 0)
        }.onFailure { e ->
            if (e is CancellationException) {
                if (showLoading) {
                    Uni.hideLoading()
                }
                throw e
            }
            logger.error("[Maintain] queryRecords error", e.message)
            // Failed requests are retried, up to 20 times in a row.
            if (getErrIndex(errIndex) < MAX_RETRY_COUNT) {
                // Counts this failure and schedules a retry after the flags below are cleared.
                setErrIndex(errIndex, getErrIndex(errIndex) + 1)
                retry = true
            } else {
                // At the limit the counter is reset and no retry is scheduled, so the next user
                // action starts a new streak.
                setErrIndex(errIndex, 0)
            }
        }
        // Both flags are cleared before any follow-up call, because a follow-up loadData would
        // otherwise be rejected by its own isLoading guard.
        setIsLoading(isLoading, false)
        setIsRefresh(isRefresh, false)
        if (showLoading) {
            Uni.hideLoading()
        }
        if (getPerson(person).userId != requestedPerson.userId) {
            // The person filter changed while this page was loading, so the list is loaded again from page 1.
            loadData(
                scope, isLoading, isRefresh, dataList, pageIndex, errIndex, bookId, person, search, isLastPage,
                true, false,
            )
            // Ends here so the person-change reload is not also followed by a retry of the old
            // request.
            return@launch
        }
        if (!retry) {
            return@launch
        }
        // A retry repeats the same kind of load without the pull indicator. For a load-more retry,
        // the page is computed again from the current list size.
        delay(RETRY_DELAY_MS)
        loadData(
            scope, isLoading, isRefresh, dataList, pageIndex, errIndex, bookId, person, search, isLastPage,
            refresh, false,
        )
    }
}

/**
 * Starts a load from page 1 that replaces the list. With refreshing = true it shows the pull
 * indicator instead of the overlay. It is ignored while any load is running.
 */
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
    // Reset here as well as in loadData, so pageIndex reads 1 as soon as a reload is accepted.
    setPageIndex(pageIndex, 1)
    loadData(scope, isLoading, isRefresh, dataList, pageIndex, errIndex, bookId, person, search, isLastPage, true, refreshing)
}

/**
 * Applied on keyboard submit: hides the keyboard, stores the submitted text and reloads from page
 * 1 with it and the current person.
 */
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

/**
 * Clears the person filter and reloads. The bar above the list disappears because the reset person
 * has userId 0.
 */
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
    // Set before reload, so the request already runs without a person filter.
    setPerson(person, MaintainPerson())
    reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, person, search, isLastPage)
}

/**
 * Handles a tap on a record card. Records without an order only show a toast. Otherwise the card
 * is highlighted and the details route is opened with the record and a request id.
 */
private fun onItemClick(
    navigator: (String, Map<String, Any?>) -> Unit,
    selectedKey: MutableState<String>,
    routeRequestId: MutableLongState,
    item: MaintainRecordItem,
) {
    Uni.hideKeyboard()
    // Failed queries have no details page. The toast shows the server's result text, or a fixed
    // hint when that text is blank.
    if (!item.hasOrder) {
        Uni.showToast(item.result.ifBlank { "请检查VIN是否正确" })
        return
    }
    // The request id ties the selection highlight to the route transition that finishes it.
    val requestId = System.nanoTime()
    // The highlight is stored by stableKey, so it survives list merges and recompositions until
    // routeFinishedHandler clears it.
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

/**
 * Registers three EventUtil listeners for the lifetime of one bookId and returns the disposal that
 * removes the same three.
 */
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
    // Must equal the event name passed by openContactSelector, so a contact chosen for this book
    // comes back to this listener only.
    val contactKey = "records.person$bookId"
    // Lets other screens ask for a reload from page 1 with the current search and person.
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
    // The payload goes through toMaintainPerson; a value that is not a map becomes an empty
    // person, which removes the filter.
    val contactHandler = EventUtil.on(contactKey) { value ->
        setPerson(person, value.toMaintainPerson())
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
    // Ends the card highlight when the details transition finishes.
    val routeFinishedHandler = EventUtil.on("main.routeTransition.finished") { value ->
        val finishedRequestId = value.asMap()?.get("__routeTransitionRequestId").asLong()
        // A zero id is ignored. Only the id stored by the latest tap clears the highlight, so an
        // older transition finishing leaves a newer highlight in place.
        if (finishedRequestId != 0L && finishedRequestId == getRouteRequestId(routeRequestId)) {
            setSelectedKey(selectedKey, "")
            setRouteRequestId(routeRequestId, 0L)
        }
    }
    // Each off call uses the same event name and handler instance that on returned, so exactly
    // these listeners are removed.
    return onDispose {
        EventUtil.off("records.reload", reloadHandler)
        EventUtil.off(contactKey, contactHandler)
        EventUtil.off("main.routeTransition.finished", routeFinishedHandler)
    }
}

/**
 * Opens the contact picker with the current person preselected. The picker's answer comes back
 * through the per-book event handled in createRecordsEffect.
 */
private fun openContactSelector(
    navigator: (String, Map<String, Any?>) -> Unit,
    bookId: Long,
    person: MutableState<MaintainPerson>,
) {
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

/**
 * Broadcasts index 1 on the records-index event and changes nothing on this screen.
 */
private fun fireRecordsIndex() {
    EventUtil.fire("records-index", mapOf("index" to 1))
}

private fun setSearchFromInput(search: MutableState<String>, text: String) {
    setSearch(search, text)
}

/**
 * Pull-to-refresh entry point: the same reload, but with the Refresher indicator instead of the
 * blocking overlay.
 */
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
    reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, person, search, isLastPage, refreshing = true)
}

// The record cards and, once records are loaded, the footer. A tapped card stays highlighted until
// the details page it opens has finished its transition.
@Composable
private fun MaintainRecordList(
    paddingBottom: Dp,
    listState: LazyListState,
    dataList: MutableState<List<MaintainRecordItem>>,
    bookId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    isLastPage: MutableState<Boolean>,
    selectedKey: MutableState<String>,
    routeRequestId: MutableLongState,
) {
    val items = dataList.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = paddingBottom),
    ) {
        // Keys are stableKey values, so each card keeps its remembered interaction state when
        // records are merged or reordered.
        items(count = items.size, key = { index -> MaintainItemKey(items[index]) }) { index ->
            val item = items[index]
            // navigationPressed is true for the card whose key matches the pending selection,
            // which keeps it tinted during the route transition.
            MaintainRecordCard(item, bookId, selectedKey.value == item.stableKey) {
                onItemClick(onNavigate, selectedKey, routeRequestId, item)
            }
        }
        // The footer is added only after records exist, so an empty list never shows a loading or
        // end marker.
        if (items.isNotEmpty()) {
            item { MaintainFooterItem(isLastPage.value) }
        }
    }
}

/**
 * Key function for the LazyColumn.
 */
private fun MaintainItemKey(item: MaintainRecordItem): Any {
    return item.stableKey
}

@Composable
private fun LazyItemScope.MaintainFooterItem(showFooter: Boolean) {
    MaintainFooter(showFooter)
}

/**
 * Only scrolls back to the top; no reload is triggered.
 */
private fun launchMaintainReload(
    scope: CoroutineScope,
    listState: LazyListState,
) {
    scope.launch {
        listState.animateScrollToItem(0)
    }
}

/**
 * Top bar with the optional person selector, a fixed-width records button and the search field,
 * which takes the remaining width.
 */
@Composable
private fun MaintainFilterBar(
    bookId: Long,
    search: String,
    onPersonClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The person selector needs a book; with bookId 0 only the records button and the search
        // field are shown.
        if (bookId != 0L) {
            MaintainSelectorButton(
                text = "\u67e5\u8be2\u4eba",
                modifier = Modifier
                    .padding(start = 15.dp)
                    .height(40.dp)
                    .clickable { onPersonClick() },
            )
        }
        MaintainSelectorButton(
            text = "\u51fa\u9669\u8bb0\u5f55",
            modifier = Modifier
                .padding(start = 15.dp, end = 15.dp)
                .width(85.dp)
                .height(40.dp)
                .clickable { onFilterClick() },
        )
        // The field shows the search value given by the caller; onTextChange and onTextSubmit are
        // forwarded unchanged.
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            placeholder = "\u6a21\u7cca\u641c\u7d22",
            text = search,
            onTextChange = onSearchChange,
            onTextSubmit = onSearchSubmit,
        )
    }
}

/**
 * Text followed by a small down-arrow image; callers add click handling through modifier.
 */
@Composable
private fun MaintainSelectorButton(text: String, modifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        Text(text, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(14f).sp)
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.padding(start = 3.dp).size(10.dp),
        )
    }
}

// Part of the maintain screen: the selected-person bar, a horizontally scrollable
// row showing the person's name and a remove control, with a delete icon at the end.
@Composable
private fun MaintainSelectedPersonBar(
    person: MaintainPerson,
    selectedScrollState: ScrollState,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Scrolls horizontally with the saved scroll state, so a long name keeps its offset when
        // the screen is restored.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(selectedScrollState)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name chip itself removes the person on tap, like the trailing delete box.
            Row(
                modifier = Modifier
                    .height(22.dp)
                    .background(
                        colorResource(id = R.color.color_FFFFFF),
                        RoundedCornerShape(3.dp)
                    )
                    .padding(horizontal = 10.dp)
                    .clickable(onClick = onRemove),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = person.name,
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Image(
                    painter = painterResource(id = R.drawable.close),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(9.dp)
                )
            }
            Spacer(modifier = Modifier.width(30.dp))
        }
        // A fixed 45 dp tap area at the end, outside the scrolling row, so removal stays reachable
        // however long the name is.
        Box(
            modifier = Modifier
                .width(45.dp)
                .fillMaxHeight()
                .padding(end = 15.dp)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
            )
        }
    }
}

/** 空白页 */
@Composable
private fun MaintainEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.no_info),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 20.dp)
                .size(100.dp)
        )
    }
}

/**
 * One record card. The background is tinted while pressed or while its details route is opening. A
 * record with a maintenance sub-record gets two detail rows. A failed query shows its reason, and
 * a successful one shows a tip only when the tip is not blank.
 */
@Composable
internal fun MaintainRecordCard(
    item: MaintainRecordItem,
    bookId: Long,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // Remembered per card, so the press state feeds the background colour. The ripple is off
    // because indication is null.
    val itemInteractionSource = remember { MutableInteractionSource() }
    val isPressed by itemInteractionSource.collectIsPressedAsState()
    val cardBackground = colorResource(
        if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF
    )

    Row(
        modifier = Modifier
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .fillMaxWidth()
            .background(color = cardBackground, shape = RoundedCornerShape(8.dp))
            .clickable(
                interactionSource = itemInteractionSource,
                indication = null,
                onClick = onClick
            )
            .padding(top = 15.dp, bottom = 15.dp),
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
                .padding(start = 15.dp, end = 15.dp)
        ) {
            MaintainCardHeader(item)
            MaintainVinRow(item, bookId)
            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                color = colorResource(R.color.color_F0F0F0)
            )
            // Copied to a local val so the null check smart-casts it for MaintainCombinedRecords.
            val maintainRecord = item.maintainRecord
            if (maintainRecord == null) {
                MaintainSingleUserRow(item.user, item.date)
            } else {
                MaintainCombinedRecords(item, maintainRecord, bookId)
            }
            // A failure reason and a tip are never shown together.
            if (!item.hasOrder) {
                MaintainFailureReason(item.result)
            } else {
                if (item.maintainRecordTip.isNotBlank()) {
                    MaintainTip(item.maintainRecordTip)
                }
            }
        }
    }
}

// Composable rows for maintenance records: a card header with the brand name and order status,
// and a VIN row with a price or remaining count.

@Composable
private fun MaintainCardHeader(item: MaintainRecordItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Brand name and VIN switch to the failure colour when hasOrder is false.
        Text(
            text = item.brandName,
            modifier = Modifier.weight(1f),
            color = if (item.hasOrder) colorResource(R.color.color_000000) else colorResource(
                R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = if (item.hasOrder) "查询成功" else "查询失败",
            modifier = Modifier.padding(start = 8.dp),
            color = if (item.hasOrder) colorResource(R.color.color_008000) else colorResource(
                R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun MaintainVinRow(item: MaintainRecordItem, bookId: Long) {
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
            color = if (item.hasOrder) colorResource(R.color.color_8B8B8B) else colorResource(
                R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (item.hasOrder) {
            Text(
                // Without a book the total price is shown, otherwise the remaining count
                text = if (bookId == 0L) {
                    "￥ ${item.totalPriceText()}"
                } else {
                    "剩余 ${item.count} 次"
                },
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}

/**
 * Row used when a record has no maintenance sub-record: the portrait and a name clipped to 95 dp
 * on the left, the date on the right.
 */
@Composable
private fun MaintainSingleUserRow(user: MaintainUser, date: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            Modifier.weight(1F),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            MaintainPortrait(user)
            Text(
                user.name,
                Modifier.width(95.dp),
                colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14F).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Text(
            date,
            Modifier.padding(start = 8.dp),
            colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14F).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
/**
 * Two stacked rows: the record's own query, always with the success icon, and its maintenance
 * sub-record. The second row turns red with the fail icon, and adds its reason below, when that
 * sub-record has no order.
 */
@Composable
private fun MaintainCombinedRecords(
    item: MaintainRecordItem,
    maintainRecord: MaintainSubRecord,
    bookId: Long,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Without a book, this row shows the record's price text. When that text is blank it falls
        // back to the Double's toString before trailing zeros are trimmed. With a book it shows
        // the remaining count instead.
        MaintainCombinedRow(
            user = item.user,
            date = item.date,
            text = if (bookId == 0L) {
                "出险￥${FormatUtil.trimTrailingZeroFraction(item.priceText.ifBlank { item.price.toString() })}"
            } else {
                "剩余 ${item.count} 次"
            },
            textColor = colorResource(R.color.color_8B8B8B),
            icon = R.drawable.success_icon,
        )
        // The same price-or-count rule, applied to the sub-record's fields.
        MaintainCombinedRow(
            user = maintainRecord.user,
            date = maintainRecord.date,
            text = if (bookId == 0L) {
                "维保￥${FormatUtil.trimTrailingZeroFraction(maintainRecord.priceText.ifBlank { maintainRecord.price.toString() })}"
            } else {
                "剩余 ${maintainRecord.count} 次"
            },
            textColor = if (maintainRecord.hasOrder) colorResource(R.color.color_8B8B8B) else colorResource(R.color.color_C40000),
            icon = if (maintainRecord.hasOrder) R.drawable.success_icon else R.drawable.fail_icon,
            modifier = Modifier.padding(top = 15.dp),
        )
        if (!maintainRecord.hasOrder) {
            MaintainFailureReason(maintainRecord.result)
        }
    }
}

// Combined maintenance row: portrait, user name and date on the left,
// coloured text and an icon on the right.
@Composable
private fun MaintainCombinedRow(
    user: MaintainUser,//用户信息
    date: String,//日期
    text: String,//文字
    textColor: Color,//文字颜色
    icon: Int,//图标
    modifier: Modifier = Modifier,//自定义修饰符
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f),
        ) {
            MaintainPortrait(user)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                //显示用户名
                Text(
                    text = user.name,
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                //显示日期
                Text(
                    text = date,
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 8.dp),
        ) {
            Text(text = text,
                modifier = Modifier.padding(end = 8.dp),
                color = textColor,
                fontSize = getDisplayService().getFontSize(13f).sp)
            Image(
                modifier = Modifier.size(17.dp),
                painter = painterResource(id = icon),
                contentDescription = null
            )
        }
    }
}

/**
 * Draws nothing for a blank URL, so the name moves left into that space. Otherwise a 25 dp
 * circular photo sits on a 28 dp background image.
 */
@Composable
private fun MaintainPortrait(user: MaintainUser) {
    if (user.portraitUrl.isBlank()) return
    Box(
        modifier = Modifier.padding(end = 5.dp).size(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        AsyncImage(
            model = user.portraitUrl,
            contentDescription = null,
            modifier = Modifier.size(25.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Red sentence that puts the server's result text inside a fixed failure message.
 */
@Composable
private fun MaintainFailureReason(reason: String) {
    Text(

        text = "查询失败原因：${reason}（新查询将不再扣费）。",
        modifier = Modifier.padding(top = 10.dp),
        color = colorResource(id = R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(14.0f).sp,
        lineHeight = getDisplayService().getFontSize(16.0f).sp,
    )
}

/**
 * Red tip text under a header row with a prompt label and an icon on the right.
 */
@Composable
private fun MaintainTip(text: String) {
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
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "温馨提示：",
                color = colorResource(id = R.color.color_C40000),
                fontSize = displayService.getFontSize(12f).sp
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "点击查询",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(12f).sp
                )
                Icon(
                    symbol = "\ueac3",
                    iconSize = 13f,
                    iconColor = colorResource(id = R.color.color_A9A9A9)
                )
            }
        }
        Text(
            text = text,
            modifier = Modifier.padding(top = 2.dp),
            color = colorResource(id = R.color.color_C40000),
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

/**
 * With more pages expected, it shows a spinner and a loading text; on the last page, an
 * end-of-list text.
 */
@Composable
private fun MaintainFooter(isLastPage: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!isLastPage) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colorResource(id = R.color.color_8B8B8B),
                strokeWidth = 2.dp
            )
            Text(
                text = "正在拼命拉取...",
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp
            )
        } else {
            Text(
                text = "-- 没有更多了 --",
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}

// Dedupes by stableKey: a later record replaces an earlier one but keeps its first position.
private fun mergeMaintainRecords(oldList: List<MaintainRecordItem>, newList: List<MaintainRecordItem>): List<MaintainRecordItem> {
    // Returns the old list unchanged when the page brought nothing new.
    if (newList.isEmpty()) return oldList
    // Example: old [A, B] and new [B2, C] with B2 sharing B's stableKey give [A, B2, C].
    return (oldList + newList).associateBy { it.stableKey }.values.toList()
}

// Loads one page of maintenance records; a failed request past the first page marks the list as ended.
private suspend fun fetchMaintainRecords(
    bookId: Long,
    person: MaintainPerson,
    search: String,
    pageIndex: Int,
): MaintainRecordsResult = withContext(Dispatchers.IO) {
    // The request and the isLastPage fallback below use the same PAGE_SIZE, or the end-of-list
    // guess drifts.
    val response = httpManager.post<Map<String, Any?>>(
        "carMaintain/get/records",
        mapOf(
            "bookId" to bookId,
            "userId" to userService.runtimeUserId,
            "personId" to person.userId,
            "search" to search,
            "currentPage" to pageIndex,
            "pageSize" to PAGE_SIZE,
        ),
    )

    if (response.responseCode() != 200) {
        // A failed first page is raised as an error, so the shown records stay and the request is
        // retried.
        if (pageIndex == 1) throw IllegalStateException("responseCode ${response.responseCode()}")
        // Only reached for pages after the first, so this always reports isLastPage = true and
        // stops further paging.
        return@withContext MaintainRecordsResult(isLastPage = pageIndex > 1)
    }

    // data, list and pageInfo are read through the null-tolerant as* helpers, so a missing data
    // object gives a null map instead of throwing here.
    val data = response["data"].asMap()
    val records = data?.get("list").asRecordList().map { it.toMaintainRecordItem() }
    val pageInfo = data?.get("pageInfo").asMap()
    // Without a pageInfo flag, a short page is taken as the end: 7 records with PAGE_SIZE 10 gives
    // isLastPage = true, and exactly 10 gives false.
    MaintainRecordsResult(
        list = records,
        isLastPage = pageInfo?.get("isLastPage").asBoolean(defaultValue = records.size < PAGE_SIZE),
    )
}

/**
 * Converts an event payload into a person. A value that is not a map gives the default
 * MaintainPerson, and the source map is kept as rawData.
 */
private fun Any?.toMaintainPerson(): MaintainPerson {
    val person = asMap()
    if (person == null) return MaintainPerson()
    return MaintainPerson(
        // "id" is only used when "userId" is absent
        userId = (person["userId"] ?: person["id"]).asLong(),
        name = person["name"].asString(),
        rawData = person,
    )
}

/**
 * Maps one server record. Missing fields fall back to the as* defaults, and the whole map is kept
 * as rawData for toRouteMap.
 */
private fun Map<String, Any?>.toMaintainRecordItem(): MaintainRecordItem {
    return MaintainRecordItem(
        id = this["id"].asString(),
        orderId = this["orderId"].asString(),
        brandLogo = this["brandLogo"].asString(),
        brandName = this["brandName"].asString(),
        vin = this["vin"].asString(),
        priceText = this["price"].asString(),
        price = this["price"].asDouble(),
        count = this["count"].asInt(),
        date = this["date"].asString(),
        result = this["result"].asString(),
        user = this["user"].asMap().toMaintainUser(),
        maintainRecord = this["maintainRecord"].asMap()?.toMaintainSubRecord(),
        maintainRecordTip = this["maintainRecordTip"].asString(),
        rawData = this,
    )
}

/**
 * Same field mapping as a record, without brand, VIN and tip fields.
 */
private fun Map<String, Any?>.toMaintainSubRecord(): MaintainSubRecord {
    return MaintainSubRecord(
        id = this["id"].asString(),
        orderId = this["orderId"].asString(),
        priceText = this["price"].asString(),
        price = this["price"].asDouble(),
        count = this["count"].asInt(),
        date = this["date"].asString(),
        result = this["result"].asString(),
        user = this["user"].asMap().toMaintainUser(),
        rawData = this,
    )
}

/**
 * A null map gives the default MaintainUser, whose blank portrait URL makes MaintainPortrait draw
 * nothing.
 */
private fun Map<String, Any?>?.toMaintainUser(): MaintainUser {
    if (this == null) return MaintainUser()
    return MaintainUser(
        name = this["name"].asString(),
        portraitUrl = this["portraitUrl"].asString(),
        rawData = this,
    )
}

/**
 * Numbers convert directly, and strings are parsed. Example: "12.5" gives 12.5, while "abc", null
 * or a map give defaultValue, which is 0.0 unless a caller passes another value.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}
