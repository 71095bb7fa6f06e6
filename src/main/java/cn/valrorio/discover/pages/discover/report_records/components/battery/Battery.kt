/*
 * Shows the battery report records for a bookId, filtered by a search keyword and an optional
 * person, and opens a record's detail when its card is tapped. ReportRecordsBattery keeps all list
 * state in Compose state holders and passes them to top-level functions. reload starts loadData,
 * which fetches a page on a coroutine, writes the results back and retries or reloads when a load
 * fails or the person changed meanwhile. isLoading is the shared guard: every load entry point
 * returns at once while it is true. On dispose the list state and scroll offsets go to
 * BatteryReturnCache and are restored on return.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.discover.R
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Scaffold
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import kotlin.math.absoluteValue
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.utils.FormatUtil
import coil.compose.AsyncImage
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rows asked for per request. It is also the divisor loadData uses to turn the list size into a
 * page number, and the size below which a reply without page info counts as the last page.
 */
private const val PAGE_SIZE = 10

/**
 * With 20 attempts spaced 500 ms apart, a load that keeps failing retries for roughly ten seconds
 * plus request time before errIndex goes back to 0 and it stops.
 */
private const val MAX_RETRY_COUNT = 20
private const val RETRY_DELAY_MS = 500L
private val logger = Logger("DiscoverReportRecordsBattery")
private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"
private const val BATTERY_DETAILS_ROUTE = "pages/discover/battery_report/details/details"

/**
 * 清除电量报告记录返回缓存
 */
fun clearBatteryReturnCache() {
    // Empties the cache that ReportRecordsBattery reads when it is first composed for a bookId and
    // writes to when it is disposed.
    BatteryReturnCache.clear()
}

/**
 * 电量报告记录列表组件
 *
 * @param bookId 设备ID
 * @param onNavigate 页面跳转回调（路由, 参数）
 */
@Composable
fun Battery(
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The default bookId 0 hides the person selector in the filter bar and makes cards show a
    // price instead of a remaining count.
    ReportRecordsBattery(
        bookId = bookId,
        onNavigate = onNavigate
    )
}

/**
 * 电量报告记录列表组件 - Int 类型重载
 */
@Composable
fun Battery(
    bookId: Int,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Widens the Int id to Long, since all state, cache keys and requests use Long.
    ReportRecordsBattery(
        bookId = bookId.toLong(),
        onNavigate = onNavigate
    )
}

// Battery report list: filter bar, selected person bar, pull-to-refresh list and return-to-top button.
@Composable
fun ReportRecordsBattery(
    bookId: Long = 0,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Scope for list loads, detail fetches and the scroll-to-top animation. Its coroutines are
    // cancelled when this composable leaves the composition, which loadData sees as a
    // CancellationException.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Read once per bookId. A non-null snapshot seeds every state holder below and suppresses the
    // initial fetch.
    val restore = remember(bookId) { BatteryReturnCache.restore(bookId) }
    // rememberLazyListState and rememberScrollState use these initial values only when they are
    // first created, because they are not keyed by bookId.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restore?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.listOffset ?: 0
    )
    val selectedScroll = rememberScrollState(restore?.selectedScroll ?: 0)
    // Height of the system navigation bar in dp. It is added to the list's bottom padding and to
    // the back-to-top button's offset so neither sits under the bar.
    val navBottom: Dp = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }

    // Keyed by bookId, so switching books creates new holders, seeded from that book's snapshot or
    // left empty. With nothing restored, pageIndex starts at 1 and errIndex at 0.
    val dataList = remember(bookId) { mutableStateOf(restore?.dataList ?: emptyList<BatteryReportItem>()) }
    // The loading and refresh flags are keyed by bookId, so a new bookId starts with fresh flags.
    val isLoading = remember(bookId) { mutableStateOf(false) }
    val isRefresh = remember(bookId) { mutableStateOf(false) }
    val isLastPage = remember(bookId) { mutableStateOf(restore?.isLastPage ?: false) }
    val search = remember(bookId) { mutableStateOf(restore?.search ?: "") }
    val selectedPerson = remember(bookId) { mutableStateOf(restore?.person ?: BatteryPerson()) }
    val pageIndex = remember(bookId) { mutableIntStateOf(restore?.pageIndex ?: 1) }
    val errIndex = remember(bookId) { mutableIntStateOf(restore?.errIndex ?: 0) }
    // Key of the card whose detail is being opened, compared with each card's stableKey to keep
    // that card highlighted. selectedId holds the request id of that click. Both are remembered
    // without a key, so they survive a bookId change.
    val selectedKey = remember { mutableStateOf("") }
    val selectedId = remember { mutableLongStateOf(0L) }

    // 没有可恢复的状态时启动拉取一次
    LaunchedEffect(bookId) {
        // With a restored snapshot, the cached list is shown as it is and no request is sent.
        if (restore == null) {
            reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, selectedPerson, search, isLastPage)
        }
    }

    DisposableEffect(bookId) {
        onDispose {
            // onDispose runs when bookId changes or the screen leaves. Its lambda holds the state
            // holders of the old bookId, so each snapshot is filed under the book it belongs to.
            // The list is copied into a new MutableList before saving.
            BatteryReturnCache.save(
                bookId,
                BatteryReturnState(
                    dataList = dataList.value.toMutableList(),
                    isLastPage = isLastPage.value,
                    search = search.value,
                    person = selectedPerson.value,
                    pageIndex = pageIndex.value,
                    errIndex = errIndex.value,
                    listIndex = listState.firstVisibleItemIndex,
                    listOffset = listState.firstVisibleItemScrollOffset,
                    selectedScroll = selectedScroll.value
                )
            )
        }
    }

    // derivedStateOf recomposes the screen only when this boolean flips. The button appears once
    // index 5, the sixth item, is the first one visible.
    val shouldTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 4 } }

    // 滚动到列表末尾附近时加载下一页
    LaunchedEffect(dataList.value.size, isLastPage.value, isLoading.value) {
        // Fires when the last visible index reaches the second-to-last item, for example index 8
        // of 10 items, since 8 >= 10 - 2. It fires only with a non-empty list that is not on its
        // last page and not loading. The effect restarts whenever the size or either flag changes,
        // and snapshotFlow then emits the current index again.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { idx ->
                if (idx >= dataList.value.size - 2 &&
                    dataList.value.isNotEmpty() &&
                    !isLastPage.value &&
                    !isLoading.value
                ) {
                    reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, selectedPerson, search, isLastPage)
                }
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The lambdas are, in order, the person button, the filter button, text change and search
        // submit. Typing only updates search; the list reloads only on submit.
        BatteryFilterBar(
            bookId,
            search.value,
            {
                // Opens the report query page with the bookId and the selected person's userId.
                onNavigate(
                    "pages/discover/battery_report/battery_report/battery_report",
                    mapOf(
                        "isElectric" to true,
                        "bookId" to bookId,
                        "userId" to selectedPerson.value.userId
                    )
                )
            },
            {},
            { search.value = it },
            { key ->
                onSearchConfirm(search, isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, selectedPerson, isLastPage, key)
            }
        )

        // The bar is shown only while the selected person has a non-zero userId.
        if (selectedPerson.value.userId != 0L) {
            BatterySelectedPersonBar(selectedPerson.value, selectedScroll) {
                onRemoveSelected(selectedPerson, isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, search, isLastPage)
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The empty image is shown only when no load is running. During the first load the
            // refresher is shown with an empty list instead.
            if (dataList.value.isEmpty() && !isLoading.value) BatteryEmpty(Modifier.fillMaxSize())
            else {
                // Pull-to-refresh passes isPullToRefresh = true. This shows the refresh indicator
                // and skips the global loading overlay.
                Refresher(
                    isRefresh.value,
                    { reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, selectedPerson, search, isLastPage, true) },
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(bottom = 80.dp + navBottom)
                    ) {
                        itemsIndexed(dataList.value) { _, entry ->
                            BatteryRecordCard(entry, bookId, selectedKey.value == entry.stableKey) {
                                onItemClick(scope, selectedKey, selectedId, bookId, onNavigate, entry)
                            }
                        }
                    }
                }
            }

            if (shouldTop.value) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 60.dp + navBottom)
                        .size(42.dp)
                        .clickable { scope.launch { listState.animateScrollToItem(0) } }
                )
            }
        }
    }

}


/**
 * Thin accessors on the state holders. loadData, reload and the event handlers read and write the
 * list state through them.
 */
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

private fun MutableState<List<BatteryReportItem>>.writeDataList(value: List<BatteryReportItem>) {
    this.value = value
}

private fun MutableState<String>.writeSearch(value: String) {
    this.value = value
}

private fun MutableState<BatteryPerson>.writePerson(value: BatteryPerson) {
    this.value = value
}

private fun MutableIntState.writePageIndex(value: Int) {
    intValue = value
}

private fun MutableIntState.writeErrIndex(value: Int) {
    intValue = value
}

private fun MutableState<String>.writeNavigationPressedKey(value: String) {
    this.value = value
}

private fun MutableLongState.writeNavigationTransitionRequestId(value: Long) {
    longValue = value
}

/**
 * True once the first item has scrolled out of view, or once it has moved more than 120 px up;
 * LazyListState scroll offsets are in pixels.
 */
internal fun LazyListState.showBackToTop() = firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 120

/**
 * Fetches one page and writes the list, isLastPage and errIndex. With isFirst, page 1 replaces the
 * list; otherwise the page number comes from the list size and the rows are merged in. It returns
 * at once if a load is running, so isLoading keeps requests from overlapping.
 */
internal fun loadData(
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
    if (isLoading.readIsLoading()) return

    isLoading.writeIsLoading(true)
    if (isPullToRefresh) {
        isRefresh.writeIsRefresh(true)
    }
    // Rounds the list size up to whole pages and asks for the page after them. For example, 20
    // items give (20 + 9) / 10 + 1 = 3, and 15 items also give 3.
    val nextPage = if (isFirst) 1 else (dataList.readDataList().size + PAGE_SIZE - 1) / PAGE_SIZE + 1
    pageIndex.writePageIndex(nextPage)
    scope.launch {
        // The overlay is shown only for a first-page load that is neither a pull-to-refresh nor a
        // retry. Retries run with errIndex above 0, so the overlay is not shown again during them,
        // and each call hides only the overlay it showed.
        val shouldShowLoading = isFirst && !isPullToRefresh && errIndex.readErrIndex() == 0
        if (shouldShowLoading) {
            Uni.showLoading()
        }
        // On failure, retry up to 20 times with a 500 ms pause
        val requestedPerson = person.readPerson()
        var retry = false
        runCatching {
            fetchBatteryReports(
                bookId = bookId,
                otherPerson = requestedPerson,
                searchText = search.readSearch(),
                currentPage = nextPage
            )
        }.onSuccess { result ->
            if (person.readPerson().userId != requestedPerson.userId) {
                return@onSuccess
            }
            dataList.writeDataList(
                if (isFirst) result.list else mergeBatteryReports(dataList.readDataList(), result.list)
            )
            isLastPage.writeIsLastPage(result.isLastPage)
            errIndex.writeErrIndex(0)
        }.onFailure { throwable ->
            if (throwable is CancellationException) {
                if (shouldShowLoading) {
                    Uni.hideLoading()
                }
                throw throwable
            }
            logger.error("[Battery] queryReports error", throwable.message)
            // errIndex counts failures in a row and is reset on success, and again once 20 retries
            // have failed, so a later load retries and shows the overlay again.
            if (errIndex.readErrIndex() < MAX_RETRY_COUNT) {
                errIndex.writeErrIndex(errIndex.readErrIndex() + 1)
                retry = true
            } else {
                errIndex.writeErrIndex(0)
            }
        }

        // The flags are cleared before any follow-up call, because reload and loadData return at
        // once while isLoading is true.
        isLoading.writeIsLoading(false)
        isRefresh.writeIsRefresh(false)
        if (shouldShowLoading) {
            Uni.hideLoading()
        }
        if (person.readPerson().userId != requestedPerson.userId) {
            // The person filter changed while this page was loading, so the list is loaded again from page 1.
            reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, person, search, isLastPage)
            return@launch
        }
        if (retry) {
            // The retry keeps isFirst, so a failed first page is retried as page 1, while any
            // other page gets its number again from the current list size. Pull-to-refresh is not
            // passed on, so the refresh indicator stays hidden during retries.
            delay(RETRY_DELAY_MS)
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

/**
 * Starts a load that fetches page 1 and replaces the list. It does nothing while a load is
 * running. Pull-to-refresh is the only caller that passes true.
 */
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
    // Hides the keyboard and stores the submitted keyword before reloading. The keyword must be
    // written first, because loadData reads search when it builds the request inside its
    // coroutine.
    Uni.hideKeyboard()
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
    // happens here; the running load then reloads from page 1 for the new person.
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

/**
 * Opens a record's detail. A row without an order only shows a toast. Otherwise the detail is
 * fetched under the loading overlay and handed to onNavigate. The nanoTime value ties the pressed
 * highlight to this click, so a failure from an older click cannot clear the highlight of a newer
 * one.
 */
internal fun onItemClick(
    scope: CoroutineScope,
    navigationPressedKey: MutableState<String>,
    navigationTransitionRequestId: MutableLongState,
    bookId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    item: BatteryReportItem
) {
    Uni.hideKeyboard()
    if (!item.hasOrder) {
        // Shows the record's own result text, or a fixed message when that text is blank.
        Uni.showToast(item.result.ifBlank { "请检查VIN是否正确" })
        return
    }
    // The same id is sent to the detail route as __routeTransitionRequestId.
    val transitionRequestId = System.nanoTime()
    navigationPressedKey.writeNavigationPressedKey(item.stableKey)
    navigationTransitionRequestId.writeNavigationTransitionRequestId(transitionRequestId)
    scope.launch {
        Uni.showLoading()
        runCatching {
            fetchBatteryReportDetail(bookId = bookId, id = item.id)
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
        // Runs after both success and failure, because runCatching catches the exception, so the
        // overlay shown above is always hidden.
        Uni.hideLoading()
    }
}

@Composable
private fun BatteryFilterBar(
    bookId: Long,
    search: String,
    onPersonClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
) {
    // A fixed 50 dp white row. The person selector appears only for a non-zero bookId, the report
    // button is 85 dp wide, and the search field takes the rest of the width through weight(1f).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(color = colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (bookId != 0L) {
            BatterySelectorButton(
                text = "查询人",
                modifier = Modifier
                    .padding(start = 15.dp)
                    .height(40.dp)
                    .clickable(onClick = onPersonClick),
            )
        }
        BatterySelectorButton(
            text = "电池报告",
            modifier = Modifier
                .padding(start = 15.dp, end =15.dp)
                .width(85.dp)
                .height(40.dp)
                .clickable(onClick = onFilterClick),
        )
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            placeholder = "模糊搜索",
            text = search,
            onTextChange = onSearchChange,
            onTextSubmit = onSearchSubmit,
        )
    }
}

// Text label followed by a small down-arrow icon
@Composable
private fun BatterySelectorButton(text: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 3.dp)
                .size(10.dp),
        )
    }
}

// Bar showing the selected person in a horizontally scrollable chip, with a delete control on the right.
// Both the chip and the delete control call onRemove.
@Composable
private fun BatterySelectedPersonBar(
    person: BatteryPerson,
    selectedScrollState: ScrollState,
    onRemove: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the chip area scrolls. Its ScrollState is held by the caller, so the offset is
        // saved and restored with the list.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(selectedScrollState)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .height(22.dp)
                    .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
                    .padding(horizontal = 10.dp)
                    .clickable(onClick = onRemove),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = person.name,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    color = colorResource(R.color.color_000000),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                androidx.compose.foundation.Image(
                    painter = painterResource(R.drawable.close),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(9.dp)
                )
            }
            // Adds 30 dp of scrollable space after the chip.
            Spacer(modifier = Modifier.width(30.dp))
        }
        Box(
            modifier = Modifier
                .width(45.dp)
                .fillMaxHeight()
                .padding(end = 15.dp)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.foundation.Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

// Empty battery state: the no-info image centred in a box.
@Composable
private fun BatteryEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The bottom padding lifts the image 20 dp above the centre.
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
 * Shows one record as a card: brand and status, the VIN with a price or remaining count, the user
 * and date, and for failed rows the failure reason. A false hasOrder marks a failed row and turns
 * the brand, VIN and status red.
 */
@Composable
fun BatteryRecordCard(
    item: BatteryReportItem,
    bookId: Long,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // The same interaction source goes to clickable and indication is null, so a press only
    // changes the background colour and no ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val backgroundColor = colorResource(
        if (isPressed || navigationPressed) {
            R.color.color_pressed
        } else {
            R.color.color_FFFFFF
        }
    )

    // Modifier order matters here. The first padding is the gap between cards, background and
    // clickable cover only the card itself, and the last padding spaces the content inside it.
    Row(
        modifier = Modifier
            .padding(start = 15.dp, end = 15.dp, top = 10.dp)
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(8.dp))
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
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .padding(start = 15.dp, top = 5.dp)
                .size(30.dp)
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.brand,
                    modifier = Modifier.weight(1f),
                    color = if (item.hasOrder) colorResource(R.color.color_000000) else colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = if (item.hasOrder) "查询成功" else "查询失败",
                    modifier = Modifier.padding(start = 8.dp),
                    color = if (item.hasOrder) colorResource(R.color.color_008000) else colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            }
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
                    color = if (item.hasOrder) colorResource(R.color.color_454545) else colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (item.hasOrder) {
                    // A zero bookId shows the price with trailing zero fractions trimmed. Any
                    // other bookId shows the remaining query count.
                    Text(
                        text = if (bookId == 0L) {
                            "￥ ${FormatUtil.trimTrailingZeroFraction(item.price)}"
                        } else {
                            "剩余 ${item.count} 次"
                        },
                        modifier = Modifier.padding(start = 8.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                color = colorResource(R.color.color_F0F0F0)
            )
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
                    // The portrait is drawn over a 28 dp background image and clipped to a 25 dp
                    // circle. Without a portrait only the name is shown.
                    if (!item.user.portrait.isBlank()) {
                        Box(
                            modifier = Modifier
                                .padding(end = 5.dp)
                                .size(28.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.portrait_bg),
                                contentDescription = null,
                                modifier = Modifier.size(28.dp)
                            )
                            AsyncImage(
                                model = item.user.portrait,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(25.dp)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                    Text(
                        text = item.user.name,
                        modifier = Modifier.width(95.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Text(
                    text = item.date,
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            if (!item.hasOrder) {
                // Only failed rows show this line, which uses the server's result text.
                Text(
                    text = "查询失败原因：${item.result}（新查询将不再扣费）。",
                    modifier = Modifier.padding(top = 10.dp),
                    color = colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    lineHeight = getDisplayService().getFontSize(16f).sp
                )
            }
        }
    }
}

/**
 * A footer row: a spinner and loading text while more pages remain, and end text once isLastPage
 * is true.
 */
@Composable
private fun BatteryFooter(isLastPage: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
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

// Items with the same stable key are replaced by the newer one, keeping first-seen order.
private fun mergeBatteryReports(
    oldList: List<BatteryReportItem>,
    newList: List<BatteryReportItem>
): List<BatteryReportItem> {
    // An empty page returns the old list instance itself.
    if (newList.isEmpty()) return oldList
    // A LinkedHashMap keeps a key at the position where it was first inserted, even when its value
    // is replaced. For example, old [A, B] and new [B', C] give [A, B', C].
    val mergedMap = LinkedHashMap<Any, BatteryReportItem>()
    (oldList + newList).forEach { item ->
        mergedMap[item.stableKey] = item
    }
    return mergedMap.values.toList()
}

/**
 * Posts one page query on the IO dispatcher and maps the reply into items and a last-page flag.
 * The current user's id goes in userId and the selected person's id in otherId.
 */
private suspend fun fetchBatteryReports(
    bookId: Long,
    otherPerson: BatteryPerson,
    searchText: String,
    currentPage: Int
): BatteryReportsResult = withContext(Dispatchers.IO) {
    // The request uses the same PAGE_SIZE as the short-page test in the isLastPage fallback below.
    val postBody = mapOf(
        "bookId" to bookId,
        "userId" to userService.getRuntimeUserId(),
        "otherId" to otherPerson.userId,
        "search" to searchText,
        "currentPage" to currentPage,
        "pageSize" to PAGE_SIZE
    )
    val response = httpManager.post<Map<String, Any?>>("batteryReport/queryReports", postBody)
    if (response.responseCode() != 200) {
        // A non-200 reply throws, so the caller counts it as a failed load.
        throw IllegalStateException("queryReports code ${response.responseCode()}")
    }
    val data = response["data"].asMap()
    val rawList = data?.get("list").asRecordList()
    val list = rawList.map { it.toBatteryReportItem() }
    // An example of the fallback below: 7 rows and no pageInfo give isLastPage true, while 10 rows
    // give false. A full final page is therefore detected only by one more request that returns
    // fewer rows.
    val pageInfo = data?.get("pageInfo").asMap()
    // Without page info, a short page is taken as the last one.
    val isLastPage = pageInfo?.get("isLastPage").asBoolean(list.size < PAGE_SIZE)
    BatteryReportsResult(list, isLastPage)
}

/**
 * Fetches one record's detail on the IO dispatcher. A non-200 reply throws with the server's msg,
 * or with a fixed text when msg is blank. A 200 reply without a data map yields an empty map,
 * which onItemClick still passes to onNavigate.
 */
private suspend fun fetchBatteryReportDetail(bookId: Long, id: String): Map<String, Any?> =
    withContext(Dispatchers.IO) {
        val postBody = mapOf(
            "bookId" to bookId,
            "userId" to userService.getRuntimeUserId(),
            "id" to id
        )
        val response = httpManager.post<Map<String, Any?>>("batteryReport/getReportById", postBody)
        if (response.responseCode() != 200) {
            throw IllegalStateException(response["msg"].asString().ifBlank { "获取详情失败" })
        }
        response["data"].asMap() ?: emptyMap()
    }

private fun Any?.toBatteryPerson(): BatteryPerson {
    val map = this.asMap() ?: return BatteryPerson()
    // Falls back to the id entry when userId is absent or null.
    val userId = (map["userId"] ?: map["id"]).asLong()
    return BatteryPerson(
        userId = userId,
        name = map["name"].asString(),
        rawData = map
    )
}

/**
 * Maps one record from the reply by key. A missing user map gives a BatteryUser built from null
 * reads, with an empty rawData. The whole source map is kept as the item's rawData.
 */
private fun Map<String, Any?>.toBatteryReportItem(): BatteryReportItem {
    val userMap = this["user"].asMap()
    return BatteryReportItem(
        id = this["id"].asString(),
        orderId = this["orderId"].asString(),
        brandLogo = this["brandLogo"].asString(),
        brand = this["brand"].asString(),
        vin = this["vin"].asString(),
        price = this["price"].asString(),
        count = this["count"].asInt(),
        date = this["date"].asString(),
        result = this["result"].asString(),
        user = BatteryUser(
            name = userMap?.get("name").asString(),
            portrait = userMap?.get("portrait").asString(),
            rawData = userMap ?: emptyMap()
        ),
        rawData = this
    )
}
