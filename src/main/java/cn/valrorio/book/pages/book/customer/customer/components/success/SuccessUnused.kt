/*
 * Holds the logic and header UI for the sold-customer ("success") list: clearing filters, loading
 * pages with retries, merging results into list state, reacting to app events, and opening picker
 * pages. Requests run through requestCustomers, which reads the query from a shared
 * MutableState<SuccessParam>, discards responses that arrive after the book or filters changed,
 * and writes the list, page index, condition and data source. runWithRetry wraps it with a busy
 * flag, several attempts and a finally block that clears every loading flag. The
 * DisposableEffectScope binders subscribe to EventUtil events, handle any sticky event once right
 * after subscribing, and unsubscribe on dispose. Events either patch the current list in place or
 * start a reload. The header composables only lay out rows and forward clicks to callbacks.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.core.services.getHttpManager
import java.util.concurrent.CancellationException
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.datetime.Clock
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.Item
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import cn.valrorio.book.pages.book.customer.customer.components.components.DateRangeRow
import cn.valrorio.book.pages.book.customer.customer.components.components.SelectedTagItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.Statistics
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import cn.valrorio.book.pages.book.customer.customer.components.components.FilterSearchRow
import cn.valrorio.book.pages.book.customer.customer.components.components.SelectedTagsBar
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImage
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerBillInfo
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemCarBrand
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemCarImage
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemDisCarSystem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemPerson
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerSoldInfo
import org.json.JSONObject
import org.json.JSONArray

/**
 * Clears every filter back to its initial value and reloads. resetForQueryChange runs before the
 * params change, and refreshList runs last with immediately, which defaults to true. Fields not
 * named in the copy, such as the keyword, the dates and the book id, keep their current values.
 */
fun clearFilters(
    customerState: CustomerListUiState,
    refreshList: (Boolean) -> Unit,
    selectedFiltersState: MutableState<List<SuccessSelectedFilterItem>>,
    paramState: MutableState<SuccessParam>,
    immediately: Boolean = true
) {
    customerState.resetForQueryChange()
    setSelectedFilters(selectedFiltersState, emptyList())
    val current = currentParam(paramState)
    setParam(
        paramState,
        current.copy(
            dateType = 1,
            followPersonInfo = SuccessPersonInfo(),
            followPerson = "销售日期从近到远",
            level = "全部",
            levels = emptyList(),
            links = emptyList(),
            customerSources = emptyList(),
            types = emptyList(),
            brandInfo = SuccessBrandInfo(),
            getcarPersons = emptyList(),
            salePersons = emptyList(),
            creators = emptyList()
        )
    )
    refreshList(immediately)
}

/**
 * Appends a loaded page to the end of the list. An item whose positive id is already present
 * replaces that entry in place instead of being added twice. For example, [1, 2, 3] merged with
 * [3', 4] gives [1, 2, 3', 4]. Items with id 0 or below never match anything and are always
 * appended.
 */
private fun mergeLoadList(customerListState: MutableState<List<CustomerListItem>>, newList: List<CustomerListItem>) {
        val mergedList = customerListOf(customerListState).toMutableList()
        newList.forEach { item ->
            val existingIndex = mergedList.indexOfFirst { current ->
                current.id > 0 && current.id == item.id
            }
            if (existingIndex >= 0) {
                mergedList[existingIndex] = item
            } else {
                mergedList.add(item)
            }
        }
        setCustomerList(customerListState, mergedList)
    }

/**
 * Puts newly arrived items at the top of the list. New items are walked in reverse and each is
 * inserted at index 0, so they keep their own order. For example, [3, 4] merged with [1, 2, 3']
 * gives [1, 2, 3', 4]: 3' replaces 3 where it stands, and 2 and then 1 are put in front.
 */
private fun mergeNewList(customerListState: MutableState<List<CustomerListItem>>, newList: List<CustomerListItem>) {
        val mergedList = customerListOf(customerListState).toMutableList()
        for (item in newList.asReversed()) {
            val existingIndex = mergedList.indexOfFirst { current ->
                current.id > 0 && current.id == item.id
            }
            if (existingIndex >= 0) {
                mergedList[existingIndex] = item
            } else {
                mergedList.add(0, item)
            }
        }
        setCustomerList(customerListState, mergedList)
    }

/**
 * Fetches one page for the given mode and writes it into the shared states. It returns true on
 * success and also when the response is dropped as stale, so the caller does not retry. It returns
 * false when the book or user id is missing or when anything throws, and it rethrows cancellation.
 */
private suspend fun requestCustomers(
    /** 列表展示状态（组件数据来源） */
    uiState: CustomerListUiState,
    /** 统一日志对象 */
    logger: Logger,
    /** 页码状态值 */
    pageState: SuccessPageState,
    /** 是否同时刷新已售数据 */
    withSoldData: Boolean,
    /** 书籍状态值 */
    bookInfoState: MutableState<SuccessBookInfo>,
    /** 是否为根节点入口 */
    isRootView: Boolean,
    /** 列表请求参数状态值 */
    paramState: MutableState<SuccessParam>,
    /** 分页数据源状态引用 */
    dataSourceState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    isReset: Boolean,
    /** 客户列表状态 */
    listState: MutableState<List<CustomerListItem>>,
    /** 分页条件状态值 */
    conditionState: MutableState<SuccessCondition>,
    /** 加载更多状态值 */
    loadingState: MutableState<Boolean>,
    /** 已售顶部统计状态值 */
    statisticsState: MutableState<CustomerSuccessStatisticsData>,
    /** 当前请求模式 */
    mode: SuccessLoadMode
): Boolean {
    return try {
        val bookId = readBookInfo(bookInfoState).bookId
        // A book id or user id of 0 or below makes the request fail at once without contacting the
        // server.
        if (bookId <= 0L || getUserService().getUser().userId <= 0L) return false

        // The search field is overwritten before each request from the root flag, so callers
        // cannot set it themselves.
        writeParam(paramState, readParam(paramState).copy(search = if (isRoot(isRootView, bookInfoState)) "全部" else "我的客户"))
        val query = readParam(paramState)
        val scrollPositionProtected = uiState.isScrollPositionProtected
        val hasSearch = query.search.isNotBlank()
        // Page size is 10 when search is non-blank and 15 otherwise; it is pushed to the data
        // source before the first page starts, so both sides agree on it.
        val pageSize = if (hasSearch) 10 else 15
        ensureSmoothPageSize(dataSourceState, pageSize)
        // Load asks for the page after the stored pageIndex, for example 3 to 4. Reload, Refresh
        // and New always ask for page 1.
        val targetPageIndex = if (mode == SuccessLoadMode.Load) readParam(paramState).pageIndex + 1 else 1
        // Only Reload and Refresh restart the paged data source; Load and New keep its current
        // pages.
        if (mode == SuccessLoadMode.Reload || mode == SuccessLoadMode.Refresh) {
            readDataSource(dataSourceState).beginFirstPage()
        }
        val result = fetchCustomers(isReset, targetPageIndex, hasSearch, bookId, query)
        // The book id and the query are compared again after the network call, ignoring pageIndex.
        // If the user switched books or changed any filter while the request was in flight, the
        // response is logged and dropped instead of overwriting newer results.
        if (bookId != readBookInfo(bookInfoState).bookId ||
            query.copy(pageIndex = 1) != readParam(paramState).copy(pageIndex = 1)
        ) {
            logger.info("[CustomerSuccess] ignore stale response after book or filter changed")
            return true
        }

        when (mode) {
            SuccessLoadMode.Reload, SuccessLoadMode.Refresh -> {
                // The first page is merged through the UI state, which takes the scroll-protection
                // flag read before the request. pageIndex is reset to 1, the saved scroll offset
                // to 0, and the data source is rebuilt from the merged list.
                writeList(listState, uiState.mergeReturnedFirstPage(result.list, scrollPositionProtected))
                writeParam(paramState, readParam(paramState).copy(pageIndex = 1))
                pageState.lastScrollY = 0
                readDataSource(dataSourceState).initialize(
                    toSmoothPage(
                        conditionState,
                        result,
                        targetPageIndex,
                        pageSize,
                        readList(listState)
                    )
                )
            }
            SuccessLoadMode.Load -> {
                // pageIndex only advances when the page had items, so an empty page does not skip
                // a page number.
                mergeLoadList(listState, result.list)
                if (result.list.isNotEmpty()) writeParam(paramState, readParam(paramState).copy(pageIndex = targetPageIndex))
            }
            // New prepends items and leaves the page index and data source as they are.
            SuccessLoadMode.New -> mergeNewList(listState, result.list)
        }
        // A Load response with a total of 0 or less keeps the known total; for example, a previous
        // 120 with a response of 0 stays 120. Other modes always take the response's total.
        val responseTotalNums = if (mode == SuccessLoadMode.Load && result.condition.totalNums <= 0) {
            readCondition(conditionState).totalNums
        } else {
            result.condition.totalNums
        }
        // The new condition comes from the response. Only isLastPage and totalNums are adjusted
        // before it is stored.
        writeCondition(
            conditionState,
            result.condition.copy(
                isLastPage = when (mode) {
                    // New keeps the previous last-page flag. Other modes mark the last page when
                    // the server says so or the page is short: a page size of 15 with 9 items is
                    // treated as last.
                    SuccessLoadMode.New -> readCondition(conditionState).isLastPage
                    else -> result.condition.isLastPage || result.list.size < pageSize
                },
                totalNums = responseTotalNums
            )
        )
        // The list is marked loaded and the load-more flag cleared only after every write above
        // has succeeded.
        uiState.markLoaded()
        setLoadingMore(loadingState, false)
        // Sold statistics are fetched only after a successful list load. An exception there is
        // caught below like any other and makes the whole call return false.
        if (withSoldData) {
            requestSoldData(logger, bookInfoState, paramState, statisticsState, hasSearch)
        }
        true
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine is not logged or counted as a failed
        // attempt.
        throw cause
    } catch (e: Throwable) {
        // Errors are reduced to a log line and false, which lets runWithRetry try again.
        logger.error("[CustomerSuccess] requestCustomers error", e.message.orEmpty())
        false
    }
}

/**
 * Resets the four flags to false and hides the global loading dialog; runWithRetry calls it from
 * finally, so the order of these calls does not matter.
 */
private fun finishLoading(
    firstLoadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>
) {
    setFirstLoading(firstLoadingState, false)
    setLoadingMore(loadingMoreState, false)
    setRefreshing(refreshingState, false)
    setEmptyState(emptyState, false)
    Uni.hideLoading()
}

/**
 * Runs a load with retries behind a busy flag. A missing book or user sets the no-book flag and
 * returns. A second call while busy returns at once, and only non-Load calls set the empty flag in
 * that case. A Load on the last page returns without a request. Once past these guards, the flags
 * are set before the first attempt and cleared in finally.
 */
suspend fun runWithRetry(
    bookInfo: MutableState<SuccessBookInfo>,
    noBookFlag: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    emptyFlag: MutableState<Boolean>,
    condition: MutableState<SuccessCondition>,
    refreshing: MutableState<Boolean>,
    customers: MutableState<List<CustomerListItem>>,
    loadingMore: MutableState<Boolean>,
    uiState: CustomerListUiState,
    logger: Logger,
    pageState: SuccessPageState,
    flagA: Boolean,
    flagB: Boolean,
    param: MutableState<SuccessParam>,
    dataSource: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    flagC: Boolean,
    failure: MutableState<Boolean>,
    statistics: MutableState<CustomerSuccessStatisticsData>,
    retryCount: MutableIntState,
    mode: SuccessLoadMode,
    showLoadingDialog: Boolean = false,
) {
    // The book and user guard runs before the busy check, so it also applies while another load is
    // running.
    if (readBookInfo(bookInfo).bookId <= 0L || userService.user.userId <= 0) {
        setNoBookFlag(noBookFlag, true)
        return
    }
    // Only one load runs at a time; overlapping calls are dropped, not queued.
    if (readBusy(busy)) {
        if (mode != SuccessLoadMode.Load) {
            setEmptyFlag(emptyFlag, true)
        }
        return
    }
    // Load stops at the last page, while Reload, Refresh and New always run.
    if (mode == SuccessLoadMode.Load && readCondition(condition).isLastPage) {
        return
    }
    // busy is set before any await, so a call arriving during the delays below sees it and
    // returns.
    setBusy(busy, true)
    setRefreshing(refreshing, mode == SuccessLoadMode.Refresh)
    setLoadingMore(loadingMore, mode == SuccessLoadMode.Load && readCustomers(customers).isNotEmpty())
    // The loading dialog only appears when asked for and the list already has rows.
    if (showLoadingDialog && readCustomers(customers).isNotEmpty()) {
        Uni.showLoading("加载中...")
    }
    try {
        var success = false
        // One initial attempt plus up to maxErrCount() retries, pausing between failed attempts.
        repeat(maxErrCount() + 1) { index ->
            if (!success) {
                success = requestCustomers(
                    uiState,
                    logger,
                    pageState,
                    flagA,
                    bookInfo,
                    flagB,
                    param,
                    dataSource,
                    flagC,
                    customers,
                    condition,
                    failure,
                    statistics,
                    mode
                )
                // After each failure the retry count becomes the number of attempts made so far.
                // For example, with maxErrCount() of 2 there are up to 3 attempts, 500 ms pauses
                // after the first two failures, and counts of 1, 2, 3.
                if (!success) {
                    setRetryCount(retryCount, index + 1)
                    if (index < maxErrCount()) {
                        delay(500)
                    }
                }
            }
        }
        // The retry count returns to 0 whether or not the attempts succeeded.
        setRetryCount(retryCount, 0)
        if (!success) {
            // The failure toast appears once, only after the last attempt failed.
            Uni.showFailToast("网络异常，请稍后再试")
        }
    } finally {
        // finally clears the flags even when the coroutine is cancelled or an attempt throws.
        finishLoading(busy, failure, refreshing, loadingMore)
    }
}

/**
 * Holds the remembered state of the sold-customer page and the local suspend helpers that read and
 * write it. Every piece of state is created with remember, so it lives as long as this composable
 * stays in the composition.
 */
@Composable
internal fun Success(
    onHeaderHeightChange: (Int) -> Unit,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    onExit: (Map<String, Any?>?) -> Unit,
    navParams: Map<String, Any?>?
) {
    // The data source sits inside a MutableState so it can be replaced; remember keeps the same
    // holder across recompositions.
    val dataSourceRef = remember { mutableStateOf(SmoothPagedListDataSource<CustomerListItem>()) }
    val logger = remember { Logger.get("CustomerSuccess") }
    val pageState = remember { SuccessPageState() }
    val isActive = remember { mutableStateOf(true) }
    // uiState and this page share the same isActive state object.
    val uiState = remember { CustomerListUiState(isActive = isActive) }

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    val dateTypeOptions = remember {
        mapOf("option" to "全部", "week" to "近一周", "month" to "近一个月", "year" to "近一年")
    }
    val sortTypeOptions = remember {
        mapOf("new" to "最新成交", "spend" to "消费金额up", "spendSort" to "消费金额down")
    }

    val filterModel = remember {
        mutableStateOf(
            SuccessFilterModel(
                dateType = dateTypeOptions,
                sortType = sortTypeOptions,
            ),
        )
    }
    val dateTypeState = remember { mutableStateOf(filterModel.value.dateTypeValue) }

    // The default date range is the last seven days: the end is today and the start is now minus 7
    // × 24 × 60 × 60 × 1000 = 604,800,000 ms, both in yyyy-MM-dd. bookId stays 0 until a book is
    // loaded, which keeps the load guards closed.
    val param = remember {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val defaultEnd = DateFormat.pattern(nowMs, "yyyy-MM-dd")
        val defaultStart =
            DateFormat.pattern(nowMs - 7L * 24 * 60 * 60 * 1000, "yyyy-MM-dd")
        mutableStateOf(
            SuccessParam(
                bookId = 0L,
                userId = userService.user.userId,
                followPersonInfo = null,
                dateType = filterModel.value.dateTypeValue,
                startDate = defaultStart,
                endDate = defaultEnd,
                type = "sold",
                sortType = "new",
            ),
        )
    }

    // The placeholder book has id 0 and a single "all" brand entry until loadBookInfo fills it in.
    val bookInfo = remember {
        mutableStateOf(
            SuccessBookInfo(
                bookId = 0L,
                bookName = "",
                brand = listOf(
                    SuccessBrandInfo(brandId = null, brandName = "全部", type = "all"),
                ),
                personInfo = emptyList(),
                groupName = "",
            ),
        )
    }
    val shareServerInfo = remember { mutableStateOf<SuccessShareServerInfo?>(null) }

    val showManagePersonStatistics = remember { mutableStateOf(false) }
    val showSortDialog = remember { mutableStateOf(false) }
    val showDateDialog = remember { mutableStateOf(false) }
    val showServerDialog = remember { mutableStateOf(false) }
    val showStatisticsDialog = remember { mutableStateOf(false) }

    val isShareStatisticsPanel = remember { mutableStateOf(false) }
    val isShareBottomSheetVisible = remember { mutableStateOf(false) }

    val pagedDataList = remember { mutableStateOf<List<CustomerListItem>>(emptyList()) }
    val pagedHasNext = remember { mutableStateOf(true) }
    val pagedLoading = remember { mutableStateOf(false) }
    val pagedPageIndex = remember { mutableIntStateOf(1) }

    // A counter that only grows, bumped after parameter changes so that readers keyed on it see a
    // new value.
    val customerListSourceTrigger = remember { mutableIntStateOf(0) }
    var lastListSourceTrigger by remember { mutableIntStateOf(0) }

    // The statistics start with all figures as "0", the display sections 3 and 2, and no targets.
    val customerSuccessStatisticsState = remember {
        mutableStateOf(
            CustomerSuccessStatisticsData(
                count = 0,
                indexs = mapOf(
                    "totalSpend" to "0",
                    "healthSpend" to "0",
                    "innerSpend" to "0",
                    "zeroSpend" to "0",
                    "spend30d" to "0",
                    "priceAvg" to "0",
                    "revisitRate30d" to "0",
                    "aliveRate30d" to "0",
                ),
                display = mapOf("section1" to 3, "section2" to 2, "allset" to 0),
                target = emptyList(),
            ),
        )
    }

    val showRedDot = remember { mutableStateOf(false) }

    val isLoadingMore = remember { mutableStateOf(false) }
    val isLoadingNew = remember { mutableStateOf(false) }
    val hasMoreData = remember { mutableStateOf(true) }

    // Applies navigation parameters in a fixed order: book, date type, sort type, share panel,
    // then statistics. Null or empty params return before any work, including the statistics
    // request.
    suspend fun applyQueryParams(params: Map<String, Any?>?) {
        if (params.isNullOrEmpty()) return
        logger.info("[CustomerSuccess] applyQueryParams: $params")

        // The book is loaded only for a non-blank book_id.
        val bookIdStr = params.getString("book_id")
        if (bookIdStr.isNotBlank()) {
            logger.info("[CustomerSuccess] Load bookId from query: $bookIdStr")
            loadBookInfo(
                logger = logger,
                bookId = bookIdStr,
                bookInfo = bookInfo,
                param = param,
                shareServerInfo = shareServerInfo,
                isShareBottomSheetVisible = isShareBottomSheetVisible,
            )
        }

        // A present dateType is applied to the filter model, the date-type state and the query,
        // even when it trims to blank.
        if (params.containsKey("dateType")) {
            val dt = params.getString("dateType").trim()
            filterModel.value = filterModel.value.copy(dateTypeValue = dt)
            dateTypeState.value = dt
            param.value = param.value.copy(dateType = dt)
        }

        // sortType, unlike dateType, is ignored when blank.
        if (params.containsKey("sortType")) {
            val st = params.getString("sortType").trim()
            if (st.isNotBlank()) {
                param.value = param.value.copy(sortType = st)
            }
        }

        // The flag counts as set for "1" or "true" in any case; the server list is loaded only
        // when it is set.
        if (params.containsKey("isShareStatisticsPanel")) {
            val v = params.getString("isShareStatisticsPanel").trim()
            val flag = v == "1" || v.equals("true", ignoreCase = true)
            isShareStatisticsPanel.value = flag
            if (flag) {
                loadServerList(logger, bookInfo, shareServerInfo)
            }
        }

        // The source page is only logged.
        if (params.containsKey("from")) {
            Logger.get("UI").info(
                "[CustomerSuccess] 来自" + params.getString("from").trim() +
                    "页面跳入",
            )
        }

        // Ends by requesting the statistics with the updated params, so they match whatever was
        // applied above.
        CustomerSuccessStatistics(
            false,
            param,
            bookInfo,
            customerSuccessStatisticsState,
            showRedDot,
            uiState,
        )
    }

    // Reloads the list: New mode is used only when useNewButton is set and rows exist, otherwise
    // Reload.
    suspend fun reload(
        keepScrollPosition: Boolean = true,
        contentFlushOnly: Boolean = true,
        useNewButton: Boolean = false,
    ) {
        // An empty list never uses New mode, since there is nothing to prepend to.
        val newButtonVisible =
            useNewButton && pagedDataList.value.isNotEmpty()
        // With rows present and keepScrollPosition set, the list jumps to the top and the saved
        // offset is reset before the request starts.
        if (keepScrollPosition && pagedDataList.value.isNotEmpty()) {
            listState.scrollToItem(index = 0)
            pageState.lastScrollY = 0
        }

        runWithRetry(
            isActive = isActive,
            bookInfo = bookInfo,
            isLoadingMore = isLoadingMore,
            isLoadingNew = isLoadingNew,
            param = param,
            customerSuccessStatisticsState = customerSuccessStatisticsState,
            showRedDot = showRedDot,
            pagedDataList = pagedDataList,
            uiState = uiState,
            logger = logger,
            pageState = pageState,
            isManualLoadMore = false,
            isSilent = false,
            dataSourceRef = dataSourceRef,
            pagedHasNext = pagedHasNext,
            pagedLoading = pagedLoading,
            pagedPageIndex = pagedPageIndex,
            loadMode = if (newButtonVisible) SuccessLoadMode.New else SuccessLoadMode.Reload,
            flushContent = keepScrollPosition && contentFlushOnly,
        )
    }

    // Starts a reload of the list from a non-suspending callback
    val onReloadRequest: (Boolean) -> Unit = { useNewButton ->
        coroutineScope.launch {
            reload(useNewButton = useNewButton)
        }
    }

    // Fetches the follow-person choices for the current book and date range. Without a book or
    // user it returns an empty list and makes no request; otherwise it shows the loading dialog
    // for the duration of the call.
    suspend fun loadFollowPersons(): List<SuccessPersonInfo> {
        val bid = bookInfo.value.bookId
        if (bid <= 0L) return emptyList()
        if (userService.user.userId <= 0L) return emptyList()
        Uni.showLoading("加载中...")
        return try {
            val payload = mapOf(
                "userId" to userService.user.userId,
                "bookId" to bookInfo.value.bookId,
                "type" to "sold",
                "followPersonInfo" to param.value.followPersonInfo.toRouteMap(),
                "dateType" to param.value.dateType,
                "startDate" to param.value.startDate,
                "endDate" to param.value.endDate,
            )
            // The request runs on Dispatchers.IO, and the payload carries the current follow
            // person, date type and range.
            val resp = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("customer/get/persons", payload) }
            // Any code other than 200 gives an empty list.
            if (responseCode(resp) == 200) {
                val data = asMap(resp["data"])
                // A missing data map or list also yields an empty list instead of an error.
                val list = asRecordList((data ?: emptyMap())["list"]).map { p ->
                    p.toSuccessPersonInfo()
                }
                list
            } else emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.error("[CustomerSuccess] loadFollowPersons error", e.message ?: "")
            emptyList()
        } finally {
            // The loading dialog is hidden on every path, including cancellation.
            Uni.hideLoading()
        }
    }

    // Clears the statistics targets, reloads, then bumps the trigger, so the bump happens only
    // after reload returns.
    suspend fun refreshPageAfterParamChange() {
        customerSuccessStatisticsState.value = customerSuccessStatisticsState.value.copy(target = emptyList())
        reload()
        customerListSourceTrigger.intValue = customerListSourceTrigger.intValue + 1
        // The counter wraps to 0 after passing 999,999,999, so it never overflows Int.
        if (customerListSourceTrigger.intValue > 999999999) customerListSourceTrigger.intValue = 0
    }

    fun onLoadDateType() {
        showDateDialog.value = true
    }

    fun onLoadSortType() {
        showSortDialog.value = true
    }

    // The server dialog closes before the result is checked, and the statistics dialog opens only
    // when at least one person came back.
    suspend fun successOnLoadFollowPerson() {
        val personInfos = loadFollowPersons()
        showServerDialog.value = false
        if (personInfos.isEmpty()) return
        pageState.followPersonList = personInfos
        showStatisticsDialog.value = true
    }

}

private fun asMap(value: Any?): Map<String, Any?>? = successAsMap(value)

private fun asRecordList(value: Any?): List<Map<String, Any?>> = successAsRecordList(value)

/**
 * The name comes from the first key present among personName, shopName and name; a record with
 * neither key gets "". For example, shopName "A" with name "B" gives "A".
 */
private fun Map<String, Any?>.toSuccessPersonInfo(): SuccessPersonInfo {
    val uid = get("userId")
    val nameVal = when {
        containsKey("personName") -> get("personName")
        containsKey("shopName") -> get("shopName")
        containsKey("name") -> get("name")
        else -> ""
    }
    return SuccessPersonInfo(
        userId = uid,
        name = nameVal.toString(),
    )
}

/**
 * Converts a brand to a plain map for route parameters; children are converted recursively, and a
 * null children list stays null.
 */
private fun SuccessBrandInfo.toRouteMap(): Map<String, Any?> =
    mapOf(
        "brandId" to brandId,
        "brandName" to brandName,
        "type" to type,
        "children" to children?.map { it.toRouteMap() },
    )

/**
 * Same shape as the brand conversion: key, name and recursively converted children, with null
 * children kept as null.
 */
private fun SuccessLinkInfo.toRouteMap(): Map<String, Any?> =
    mapOf(
        "key" to key,
        "name" to name,
        "children" to children?.map { it.toRouteMap() },
    )

/**
 * A null person still gives a map, with both userId and name null.
 */
private fun SuccessPersonInfo?.toRouteMap(): Map<String, Any?> =
    mapOf(
        "userId" to this?.userId,
        "name" to this?.name,
    )

/**
 * The code is read via toString, so 200 and "200" both parse; a missing or non-numeric code
 * becomes 0.
 */
private fun responseCode(resp: Map<String, Any?>): Int = resp["code"]?.toString()?.toIntOrNull() ?: 0

/**
 * Removes the selected tag at index, clears the query fields behind it, resets the list state and
 * launches a reload.
 */
fun onRemoveSelected(
    listUiState: CustomerListUiState,
    scope: CoroutineScope,
    selectedFilters: MutableState<List<SuccessSelectedFilterItem>>,
    param: MutableState<SuccessParam>,
    listState: LazyListState,
    pageState: SuccessPageState,
    dataList: MutableState<List<CustomerListItem>>,
    book: MutableState<SuccessBookInfo>,
    pendingInitializationReload: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    condition: MutableState<SuccessCondition>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    logger: Logger,
    showStatistics: Boolean,
    bindMode: Boolean,
    smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoading: MutableState<Boolean>,
    soldData: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState,
    index: Int,
) {
    // An index outside the tag list returns before anything changes.
    val typeName = selectedFilters.value.getOrNull(index)?.type ?: return
    // Each tag type clears its own query fields, resets page to 1 and syncs the tag list for that
    // type. A type matching no branch changes no field but still reaches the reset and reload
    // below.
    when (typeName) {
        "\u603b\u89c8\u5173\u8054\u8d26\u672c" -> {
            val newParam = param.value.copy(billGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u7c7b\u522b" -> {
            val newParam = param.value.copy(classGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u7ea7\u522b" -> {
            // This tag type clears two id lists at once.
            val newParam = param.value.copy(gbGid = emptyList(), levelGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u6536\u8f66\u4eba" -> {
            val newParam = param.value.copy(purByGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u8ddf\u8fdb\u4eba" -> {
            val newParam = param.value.copy(page = 1, followByInfo = SuccessPersonInfo())
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u9500\u552e\u4eba" -> {
            val newParam = param.value.copy(saleByGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u5ba2\u6237\u6765\u6e90" -> {
            val newParam = param.value.copy(sourceGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u6392\u5e8f\u65b9\u5f0f" -> {
            val newParam = param.value.copy(sortType = "\u9500\u552e\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc", page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u8f66\u8f86\u54c1\u724c" -> {
            val newParam = param.value.copy(page = 1, brandInfo = SuccessBrandInfo(), carBrand = "\u5168\u90e8")
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
    }
    // The list state is reset on the calling thread before the reload is launched, so the reload
    // starts from a reset state.
    listUiState.resetForQueryChange()
    // The reload runs on scope, so this function returns before any data arrives.
    scope.launch {
        reload(
            listState = listState,
            pageState = pageState,
            dataList = dataList,
            book = book,
            pendingInitializationReload = pendingInitializationReload,
            isLoading = isLoading,
            pendingReload = pendingReload,
            condition = condition,
            refreshing = refreshing,
            loadingMore = loadingMore,
            listUiState = listUiState,
            logger = logger,
            showStatistics = showStatistics,
            bindMode = bindMode,
            param = param,
            smoothList = smoothList,
            tipMode = tipMode,
            firstLoading = firstLoading,
            soldData = soldData,
            errIndex = errIndex,
        )
    }
}

// Resets every filter to its initial value, keeps only the trimmed keyword and reloads the list.
internal fun onSearchConfirm(
    uiState: CustomerListUiState,
    scope: CoroutineScope,
    selectedFiltersState: MutableState<List<SuccessSelectedFilterItem>>,
    paramState: MutableState<SuccessParam>,
    keywordText: MutableState<String>,
    listState: LazyListState,
    pageState: SuccessPageState,
    dataListState: MutableState<List<CustomerListItem>>,
    bookInfoState: MutableState<SuccessBookInfo>,
    pendingInitializationReloadState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    pendingReloadState: MutableState<Boolean>,
    conditionState: MutableState<SuccessCondition>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    logger: Logger,
    showStatistics: Boolean,
    bindMode: Boolean,
    smoothListState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoadingState: MutableState<Boolean>,
    soldDataState: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState
) {
    // The keyboard is hidden and the tags cleared before the params are rewritten.
    Uni.hideKeyboard()
    selectedFiltersState.value = emptyList()
    val param = paramState.value
    // The keyword is trimmed, so "  abc " is stored as "abc".
    val keyword = keywordText.value.trim()
    paramState.value = param.copy(
        offset = 1,
        person = SuccessPersonInfo(),
        successDateMode = "销售日期从近到远",
        successStatusFilter = "全部",
        brand = SuccessBrandInfo(),
        series = emptyList(),
        models = emptyList(),
        colors = emptyList(),
        sources = emptyList(),
        channels = emptyList(),
        tags = emptyList(),
        levels = emptyList(),
        keyword = keyword
    )
    uiState.resetForQueryChange()
    scope.launch {
        successReload(
            listState, pageState, dataListState, bookInfoState, pendingInitializationReloadState, isLoadingState, pendingReloadState,
            conditionState, refreshingState, loadingMoreState, uiState, logger, showStatistics, bindMode, paramState, smoothListState, tipMode,
            firstLoadingState, soldDataState, errIndex
        )
    }
}

/**
 * The record is taken from the event's "customer" map, else its "data" map, else the event map
 * itself; a non-map event yields an empty map.
 */
private fun Any?.customerRecordFromEvent(): Map<String, Any> {
    val root = asMap() ?: emptyMap()
    return root["customer"].asMap() ?: root["data"].asMap() ?: root
}

// Prefers the ids on the event itself, then those of the nested customer record.
private fun Any?.customerIdFromEvent(): Long {
    val root = asMap() ?: emptyMap()
    val customer = customerRecordFromEvent()
    return root["customerId"].asLong(
        root["id"].asLong(customer["id"].asLong(customer["customerId"].asLong()))
    )
}

/**
 * Applies one customer event to the current list and returns whether the list changed. Every
 * change is followed by cacheItems with the new list.
 */
private fun CustomerListUiState.updateCustomerInCurrentList(
    itemsState: MutableState<List<CustomerListItem>>,
    data: Any?,
    insertIfMissing: Boolean = false
): Boolean {
    val customer = data.customerRecordFromEvent()
    val customerId = data.customerIdFromEvent()
    // An event without a positive id is ignored and reported as not handled.
    if (customerId <= 0) return false
    val type = customer["type"].asString()
    val index = itemsState.value.indexOfFirst { it.id == customerId }
    // A record whose type is anything but "sold" is removed from the list when present; if it is
    // absent, nothing is done.
    if (type != "sold") {
        if (index >= 0) {
            itemsState.value = itemsState.value.filterNot { it.id == customerId }
            cacheItems(itemsState.value)
            return true
        }
        return false
    }
    // Without insertIfMissing, an unknown id is not added.
    if (index < 0 && !insertIfMissing) return false

    // For a missing row the index is -1, getOrNull returns null and the merge starts from an empty
    // map.
    val raw = itemsState.value.getOrNull(index)?.raw ?: emptyMap()
    // Event fields override the stored ones: a stored name "A" merged with an event name "B"
    // becomes "B", while fields the event lacks keep their old values.
    val updated = (raw + customer).toCustomerListItem()
    // A missing customer is put at the top; an existing one is replaced where it stands.
    val updatedList = if (index < 0) {
        listOf(updated) + itemsState.value
    } else {
        itemsState.value.map { if (it.id == customerId) updated else it }
    }
    itemsState.value = updatedList
    cacheItems(itemsState.value)
    return true
}

/**
 * Removes the customer named by the event when its positive id is in the list, caches the new list
 * and returns true; otherwise nothing changes.
 */
private fun CustomerListUiState.deleteCustomerInCurrentList(
    itemsState: MutableState<List<CustomerListItem>>,
    data: Any?
): Boolean {
    val customerId = data.customerIdFromEvent()
    if (customerId > 0 && itemsState.value.any { it.id == customerId }) {
        itemsState.value = itemsState.value.filterNot { it.id == customerId }
        cacheItems(itemsState.value)
        return true
    }
    return false
}

private fun handleCustomerListChanged(
    scope: CoroutineScope,
    uiState: CustomerListUiState,
    dataListState: MutableState<List<CustomerListItem>>,
    listState: LazyListState,
    pageState: SuccessPageState,
    bookInfoState: MutableState<SuccessBookInfo>,
    pendingInitializationReloadState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    pendingReloadState: MutableState<Boolean>,
    conditionState: MutableState<SuccessCondition>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    logger: Logger,
    showStatistics: Boolean,
    bindMode: Boolean,
    paramState: MutableState<SuccessParam>,
    smoothListState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoadingState: MutableState<Boolean>,
    soldDataState: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState,
    data: Any?,
    insertIfMissing: Boolean = false
) {
    // The in-place update runs synchronously, before the coroutine is launched.
    val handled = uiState.updateCustomerInCurrentList(dataListState, data, insertIfMissing)
    scope.launch {
        // A bills update event with an empty map is fired on every customer change, whether or not
        // it was applied.
        EventUtil.fire("bind-bills.update", emptyMap<String, Any?>())
        // A full reload is only needed when the event could not be applied in place and carries no data.
        if (!handled && (data.asMap() ?: emptyMap()).isEmpty()) {
            successReload(
                listState, pageState, dataListState, bookInfoState, pendingInitializationReloadState, isLoadingState, pendingReloadState,
                conditionState, refreshingState, loadingMoreState, uiState, logger, showStatistics, bindMode, paramState, smoothListState, tipMode,
                firstLoadingState, soldDataState, errIndex, false
            )
        }
    }
}

/**
 * Subscribes the page to reload, customer-change, page-show and phone-search events and returns
 * the dispose handle that unsubscribes them. Sticky events for reload and the four customer events
 * are consumed right after subscribing and handled like live ones. The extra event ids in extras
 * are also unbound on dispose.
 */
fun DisposableEffectScope.bindCustomerEvents(
  uiState: CustomerListUiState,
  scope: CoroutineScope,
  bookInfo: MutableState<SuccessBookInfo>,
  pendingReload: MutableState<Boolean>,
  lazyListState: LazyListState,
  pageState: SuccessPageState,
  customerItems: MutableState<List<CustomerListItem>>,
  loadingState: MutableState<Boolean>,
  refreshState: MutableState<Boolean>,
  emptyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  totalState: MutableState<Int>,
  logger: Logger,
  isFirstLoad: Boolean,
  isShown: Boolean,
  filterState: MutableState<SuccessParam>, // 当前生效的筛选参数。
  sortState: MutableState<String?>,
  isRefreshing: Boolean,
  brandState: MutableState<SuccessBrandInfo?>,
  personState: MutableState<SuccessPersonInfo?>,
  tabIndexState: MutableIntState,
  subscriptionTabState: MutableIntState,
  phoneState: MutableState<String>, // 当前手机号搜索关键字。
  searchState: MutableState<String>,
  extras: Map<String, String>
): DisposableEffectResult {
// 重载事件处理
  val handleReload: (Any?) -> Unit = { payload ->
    val map = payload.asMap() ?: emptyMap()
    val show = map["show"]?.asBoolean() ?: true
    if (map["forceReload"].asBoolean()) {
      // A forceReload payload ends any scroll-position restore before reloading; show defaults to
      // true when missing.
      uiState.finishPositionRestore()
    }
    if (bookInfo.value.bookId > 0L && getUserService().user.userId > 0L) {
      scope.launch {
        reloadCustomerList(
          show,
          lazyListState,
          pageState,
          customerItems,
          bookInfo,
          pendingReload,
          loadingState,
          refreshState,
          emptyState,
          errorState,
          totalState,
          uiState,
          logger,
          isFirstLoad,
          isShown,
          filterState,
          sortState,
          isRefreshing,
          brandState,
          personState,
          tabIndexState,
        )
      }
    } else {
      // Without a book or user the reload is deferred through pendingReload instead of being lost.
      pendingReload.value = true
    }
  }
  // The handler is registered before the sticky event is consumed, so a stored event is still
  // handled once.
  val reloadUnbind = EventUtil.on("customer-page-reload-3", handleReload)
  // A stored reload event, if any, runs through the same handler immediately.
  EventUtil.consumeSticky("customer-page-reload-3")?.let(handleReload)
// 监听客户状态类事件
  val updateUnbind =
    EventUtil.on("customer.updateCustomer") { payload ->
      handleCustomerListChanged(
        scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
        loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
        filterState, sortState, isRefreshing, brandState, personState, tabIndexState, payload
      )
    }
  val addUnbind =
    EventUtil.on("customer.addCustomer") { payload ->
      handleCustomerListChanged(
        scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
        loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
        filterState, sortState, isRefreshing, brandState, personState, tabIndexState, payload, true
      )
    }
  val uptUnbind =
    EventUtil.on("customer.uptCustomer") { payload ->
      handleCustomerListChanged(
        scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
        loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
        filterState, sortState, isRefreshing, brandState, personState, tabIndexState, payload
      )
    }
  // Deletion only edits the list in place and never triggers a reload.
  val delUnbind =
    EventUtil.on("customer.delCustomer") { payload ->
      uiState.deleteCustomerInCurrentList(customerItems, payload)
    }
  // refreshCustomer updates in place but never inserts, because insertIfMissing stays false.
  val refreshUnbind =
    EventUtil.on("customer.refreshCustomer") { payload ->
      uiState.updateCustomerInCurrentList(customerItems, payload)
    }
// 将 sticky 事件转换为普通事件处理
  EventUtil.consumeSticky("customer.addCustomer")?.let {
    handleCustomerListChanged(
      scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
      loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
      filterState, sortState, isRefreshing, brandState, personState, tabIndexState, it, true
    )
  }
  EventUtil.consumeSticky("customer.uptCustomer")?.let {
    handleCustomerListChanged(
      scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
      loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
      filterState, sortState, isRefreshing, brandState, personState, tabIndexState, it
    )
  }
  EventUtil.consumeSticky("customer.delCustomer")?.let {
    uiState.deleteCustomerInCurrentList(customerItems, it)
  }
  EventUtil.consumeSticky("customer.refreshCustomer")?.let {
    uiState.updateCustomerInCurrentList(customerItems, it)
  }
// 页面显示事件：tabType 为 3 时提示选中客户
  val show =
    EventUtil.on("customer-page-show") { payload ->
      val map = payload.asMap() ?: emptyMap()
      // Only tabType 3 triggers the shake of the selected customer and the subscription-tab
      // refresh.
      if (map["tabType"].asInt() == 3) {
        uiState.requestSelectedCustomerShake()
        scope.launch {
          refreshSubscriptionTab(logger, bookInfo, subscriptionTabState, isShown)
        }
      }
    }
// 监听手机号查询事件
  val phoneUnbind = EventUtil.on("customer-search-phone") { payload ->
    val map = payload.asMap() ?: emptyMap()
    // The phone is trimmed, and a blank value is ignored without touching any state.
    val phone = map["phone"].asString().trim()
    if (phone.isNotBlank()) {
      phoneState.value = phone
      scope.launch {
        searchCustomerByPhone(
          uiState, scope, searchState, filterState, phoneState, lazyListState, pageState,
          customerItems, bookInfo, pendingReload, loadingState, refreshState, emptyState, errorState,
          totalState, logger, isFirstLoad, isShown, sortState, isRefreshing, brandState, personState,
          tabIndexState
        )
      }
    }
  }
// 汇总当前页面创建的订阅句柄，统一在 dispose 时释放
  return onDispose {
    // Each subscription is removed with the id returned when it was registered.
    EventUtil.off("customer-page-reload-3", reloadUnbind)
    EventUtil.off("customer.updateCustomer", updateUnbind)
    EventUtil.off("customer.addCustomer", addUnbind)
    EventUtil.off("customer.uptCustomer", uptUnbind)
    EventUtil.off("customer.delCustomer", delUnbind)
    EventUtil.off("customer.refreshCustomer", refreshUnbind)
    EventUtil.off("customer-page-show", show)
    EventUtil.off("customer-search-phone", phoneUnbind)
    // Ids in extras are unbound by their event names along with the others.
    extras.forEach { (eventName, id) -> EventUtil.off(eventName, id) }
  }
}

/**
 * 监听筛选事件，筛选生效时重新加载列表。
 */
fun DisposableEffectScope.bindFilterEvent(
  eventName: String,
  scope: CoroutineScope,
  uiState: CustomerListUiState,
  filterState: MutableState<SuccessParam>,
  keywordState: MutableState<String>,
  filterItemsState: MutableState<List<SuccessSelectedFilterItem>>,
  lazyListState: LazyListState,
  pageState: SuccessPageState,
  customerItems: MutableState<List<CustomerListItem>>,
  bookInfo: MutableState<SuccessBookInfo>,
  pendingReload: MutableState<Boolean>,
  loadingState: MutableState<Boolean>,
  refreshState: MutableState<Boolean>,
  emptyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  totalState: MutableState<Int>,
  logger: Logger,
  isFirstLoad: Boolean,
  isShown: Boolean,
  sortState: MutableState<String?>,
  isRefreshing: Boolean,
  brandState: MutableState<SuccessBrandInfo?>,
  personState: MutableState<SuccessPersonInfo?>,
  tabIndexState: MutableIntState,
): DisposableEffectResult {
  // A blank event name subscribes nothing and returns an empty dispose handle.
  if (eventName.isBlank()) {
    return onDispose { }
  }
  // A reload starts only when applyFilter reports that the filter was applied.
  val filterUnbind = EventUtil.on(eventName) { payload ->
    if (applyFilter(uiState, filterState, keywordState, filterItemsState, payload.toSuccessFilterResultData())) {
      scope.launch {
        reloadAfterFilter(
          lazyListState, pageState, customerItems, bookInfo, pendingReload, loadingState, refreshState,
          emptyState, errorState, totalState, uiState, logger, isFirstLoad, isShown, filterState, sortState,
          isRefreshing, brandState, personState, tabIndexState
        )
      }
    }
  }
  // A stored filter event goes through the same applyFilter check and reload as a live one.
  val sticky = EventUtil.consumeSticky(eventName)
  if (sticky != null && applyFilter(uiState, filterState, keywordState, filterItemsState, sticky.toSuccessFilterResultData())) {
    scope.launch {
      reloadAfterFilter(
        lazyListState, pageState, customerItems, bookInfo, pendingReload, loadingState, refreshState,
        emptyState, errorState, totalState, uiState, logger, isFirstLoad, isShown, filterState, sortState,
        isRefreshing, brandState, personState, tabIndexState
      )
    }
  }
  // Only the one filter subscription needs removing here.
  return onDispose { EventUtil.off(eventName, filterUnbind) }
}

/**
 * 监听品牌、收车人、销售人、排序与跟进人事件，并回写到列表状态。
 */
fun DisposableEffectScope.bindSideEvents(
  brandEvent: String, // 品牌筛选结果事件名。
  collectorEvent: String, // 收车人筛选结果事件名。
  salesEvent: String, // 销售人筛选结果事件名。
  sortEvent: String, // 排序结果事件名。
  followEvent: String, // 跟进人结果事件名。
  uiState: CustomerListUiState,
  selectionRef: Ref.ObjectRef<*>,
  filterState: MutableState<*>,
  selectedState: MutableState<*>,
  sortState: MutableState<*>,
): DisposableEffectResult {
  // Collects event name and id pairs so that dispose can unbind exactly the events that were
  // subscribed; blank names add no pair.
  val unbindList = ArrayList<Pair<String, String>>()
  unbindList.subscribeEvent(brandEvent) { applyBrand(uiState, selectionRef, filterState, selectedState, sortState, it.toSuccessBrandInfo()) }
  unbindList.subscribeEvent(collectorEvent) { applyPeople(uiState, selectionRef, filterState, selectedState, sortState, "收车人", it.toSuccessPersonList()) }
  unbindList.subscribeEvent(salesEvent) { applyPeople(uiState, selectionRef, filterState, selectedState, sortState, "销售人", it.toSuccessPersonList()) }
  unbindList.subscribeEvent(sortEvent) { applySort(uiState, selectionRef, filterState, selectedState, sortState, it.asString()) }
  unbindList.subscribeEvent(followEvent) { applyFollowPerson(uiState, selectionRef, filterState, selectedState, sortState, it.toSuccessPersonInfoFromEvent()) }
  return onDispose {
    unbindList.forEach { (eventName, id) -> EventUtil.off(eventName, id) }
  }
}

/**
 * Subscribes one event and records the pair, then runs the handler at once on a stored sticky
 * event.
 */
private fun MutableList<Pair<String, String>>.subscribeEvent(
  eventName: String,
  handler: (Any?) -> Unit, // 收到事件后的回调。
) {
  // A blank name makes the event optional: nothing is subscribed or recorded.
  if (eventName.isBlank()) {
    return
  }
  add(eventName to EventUtil.on(eventName, handler))
  // The subscription is recorded before the sticky event is handled, so dispose still unbinds it
  // if the handler throws.
  EventUtil.consumeSticky(eventName)?.let(handler)
}

/**
 * Forwards the position to the UI state, which consumes the pending shake for it.
 */
fun clearSelectedShake(uiState: CustomerListUiState, position: Long) {
  uiState.consumeSelectedCustomerShake(position)
}

/**
 * Launches the post-selection reload on pageScope and returns immediately.
 */
fun launchSelectionReset(
  pageScope: CoroutineScope,
  customerItems: MutableState<List<CustomerListItem>>,
  bookInfo: MutableState<SuccessBookInfo>,
  pendingReload: MutableState<Boolean>,
  loadingState: MutableState<Boolean>,
  refreshState: MutableState<Boolean>,
  emptyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  totalState: MutableState<Int>,
  uiState: CustomerListUiState,
  logger: Logger,
  pageState: SuccessPageState,
  isFirstLoad: Boolean,
  isShown: Boolean,
  filterState: MutableState<SuccessParam>,
  sortState: MutableState<String?>,
  isRefreshing: Boolean,
  brandState: MutableState<SuccessBrandInfo?>,
  personState: MutableState<SuccessPersonInfo?>,
  tabIndexState: MutableIntState,
  subscriptionTabState: MutableIntState,
) {
  pageScope.launch {
    reloadAfterSelection(
      customerItems, bookInfo, pendingReload, loadingState, refreshState, emptyState, errorState,
      totalState, uiState, logger, pageState, isFirstLoad, isShown, filterState, sortState, isRefreshing,
      brandState, personState, tabIndexState, subscriptionTabState
    )
  }
}

/**
 * Opens the multi-select contact picker for the get-car people, both through the in-app callback
 * and through a route to the picker page. A blank callbackId first registers a fresh route
 * callback and uses its id; both paths apply the result under the same tag type.
 */
private fun successOpenGetcarPicker(
    callbackId: String,
    callbackMap: Map<String, Pair<String, String>>,
    openContactMultiFromRoute: State<(String, List<SuccessPersonInfo>, List<SuccessPersonInfo>, (List<SuccessPersonInfo>) -> Unit) -> Unit>,
    routeToPath: State<(String, Map<String, Any?>) -> Unit>,
    pageState: MutableState<SuccessParam>,
    conditionState: MutableState<SuccessCondition>,
    bookState: MutableState<SuccessBookInfo>,
    onApplyPeople: (String, List<SuccessPersonInfo>) -> Unit,
) {
    // A blank callbackId registers a fresh route callback for the picker result.
    val resolvedCallbackId = callbackId.ifBlank {
        successRegisterRouteCallback(callbackMap, "getcar") { target -> onApplyPeople("\u6536\u8f66\u4eba", target.toSuccessPersonList()) }
    }
    // The in-app picker gets the candidates from the condition and the current selection from the
    // params.
    openContactMultiFromRoute.value.invoke(
        "\u9009\u62e9\u6536\u8f66\u4eba",
        conditionState.value.getcarPerson,
        pageState.value.getcarPersons,
    ) { target -> onApplyPeople("\u6536\u8f66\u4eba", target) }
    // The route carries the same title and lists as plain maps, and one id as both "event" and
    // "callbackId".
    routeToPath.value.invoke(
        "pages/book/common/muti_contact/muti_contact",
        mapOf(
            "title" to "\u9009\u62e9\u6536\u8f66\u4eba",
            "itemList" to conditionState.value.getcarPerson.map { person -> person.toRouteMap() },
            "curList" to pageState.value.getcarPersons.map { person -> person.toRouteMap() },
            "event" to resolvedCallbackId,
            "callbackId" to resolvedCallbackId,
            "bookId" to bookState.value.bookId,
        ),
    )
}

/**
 * Mirrors the get-car picker but reads and applies the sale persons under their own tag type.
 */
private fun successOpenSalesPicker(
    callbackId: String,
    callbackMap: Map<String, Pair<String, String>>,
    openContactMultiFromRoute: State<(String, List<SuccessPersonInfo>, List<SuccessPersonInfo>, (List<SuccessPersonInfo>) -> Unit) -> Unit>,
    routeToPath: State<(String, Map<String, Any?>) -> Unit>,
    pageState: MutableState<SuccessParam>,
    conditionState: MutableState<SuccessCondition>,
    bookState: MutableState<SuccessBookInfo>,
    onApplyPeople: (String, List<SuccessPersonInfo>) -> Unit,
) {
    // A blank callbackId registers a "sale" callback whose result is converted to a person list
    // before being applied.
    val resolvedCallbackId = callbackId.ifBlank {
        successRegisterRouteCallback(callbackMap, "sale") { target -> onApplyPeople("\u9500\u552e\u4eba", target.toSuccessPersonList()) }
    }
    openContactMultiFromRoute.value.invoke(
        "\u9009\u62e9\u9500\u552e\u4eba",
        conditionState.value.salePerson,
        pageState.value.salePersons,
    ) { target -> onApplyPeople("\u9500\u552e\u4eba", target) }
    routeToPath.value.invoke(
        "pages/book/common/muti_contact/muti_contact",
        mapOf(
            "title" to "\u9009\u62e9\u9500\u552e\u4eba",
            "itemList" to conditionState.value.salePerson.map { person -> person.toRouteMap() },
            "curList" to pageState.value.salePersons.map { person -> person.toRouteMap() },
            "event" to resolvedCallbackId,
            "callbackId" to resolvedCallbackId,
            "bookId" to bookState.value.bookId,
        ),
    )
}

private fun successOpenSortPicker(
    callbackId: String,
    callbackMap: Map<String, Pair<String, String>>,
    openSearchSelectorFromRoute: State<(List<String>, String, (String) -> Unit) -> Unit>,
    routeToPath: State<(String, Map<String, Any?>) -> Unit>,
    pageState: MutableState<SuccessParam>,
    conditionState: MutableState<SuccessCondition>,
    onApplySort: (String) -> Unit,
) {
    // Falls back to the two sale-date orders when the condition offers no sort options.
    val options = conditionState.value.positive.ifEmpty {
        listOf("\u9500\u552e\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc", "\u9500\u552e\u65e5\u671f\u4ece\u8fdc\u5230\u8fd1")
    }
    // A route result is converted to a string before reaching onApplySort.
    val resolvedCallbackId = callbackId.ifBlank {
        successRegisterRouteCallback(callbackMap, "sort") { target -> onApplySort(target.asString()) }
    }
    // The in-app selector receives the options, the current sort value and the same apply callback
    // as the route.
    openSearchSelectorFromRoute.value.invoke(options, pageState.value.positive, onApplySort)
    // The route page receives the options under "list" and the current value under "value".
    routeToPath.value.invoke(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "\u6392\u5e8f\u65b9\u5f0f",
            "list" to options,
            "value" to pageState.value.positive,
            "callbackId" to resolvedCallbackId,
        ),
    )
}

// Runs a screen action on the page's coroutine scope.
private fun successLaunch(
    scope: CoroutineScope,
    block: suspend CoroutineScope.() -> Unit,
) {
    scope.launch(block = block)
}

/**
 * Opens the customer filter with the current types, levels, sources and links, both in-app and
 * through a route.
 */
private fun successOpenFilter(
    callbackId: String,
    callbackMap: Map<String, Pair<String, String>>,
    pageState: MutableState<SuccessParam>,
    bookState: MutableState<SuccessBookInfo>,
    openSuccessFilterFromRoute: State<(SuccessFilterResultData, (SuccessFilterResultData) -> Unit) -> Unit>,
    routeToPath: State<(String, Map<String, Any?>) -> Unit>,
    onApplyFilter: (SuccessFilterResultData) -> Unit,
) {
    // The keyboard is hidden first so it does not stay open over the filter.
    Uni.hideKeyboard()
    val resolvedCallbackId = callbackId.ifBlank {
        successRegisterRouteCallback(callbackMap, "filter") { target -> onApplyFilter(target.toSuccessFilterResultData()) }
    }
    // The in-app filter starts from a snapshot of the current param values.
    openSuccessFilterFromRoute.value.invoke(
        SuccessFilterResultData(
            types = pageState.value.types,
            levels = pageState.value.levels,
            customerSources = pageState.value.customerSources,
            links = pageState.value.links,
        ),
        onApplyFilter,
    )
    // The links option is shown only when the book's type equals one particular string; the links
    // travel as nested maps.
    routeToPath.value.invoke(
        "pages/book/common/customer_filter/customer_filter",
        mapOf(
            "title" to "\u7b5b\u9009",
            "types" to pageState.value.types,
            "levels" to pageState.value.levels,
            "customerSources" to pageState.value.customerSources,
            "links" to pageState.value.links.map { link -> link.toRouteMap() },
            "callbackId" to resolvedCallbackId,
            "bookId" to bookState.value.bookId,
            "showLinks" to (bookState.value.bookType == "\u603b\u89c8\u8d26\u672c"),
        ),
    )
}

/**
 * Writes the new text straight into the search state.
 */
private fun successUpdateSearchText(searchText: MutableState<String>, text: String) {
    searchText.value = text
}

/**
 * 成交页，提供筛选、关键字搜索、排序及滑动删除客户等功能
 *
 * @param uiState 成交页 UI 状态，包含加载态、错误态、分页信息与数据列表等
 * @param buttonType 主按钮类型（如添加/导入），用于区分不同入口
 * @param successParam 成交筛选参数（时间范围/品牌/省市/跟进人等），展示在筛选与标签区
 * @param totalNumsCount 成交总数统计，用于主按钮角标展示
 * @param gotoFilterPage 点击筛选按钮时触发（外层负责跳转到筛选页）
 * @param onBackHandle 返回处理回调（主按钮区域返回行为透传至外层）
 * @param onAddCustomer 点击「添加」按钮时回调（外层负责打开新增客户入口）
 * @param successActions 成交页对外动作集合；将内部 UI 事件与外层动作解耦，UI 仅触发动作，不持有业务逻辑
 * @param contentPadding 列表内容的内边距（预留顶部状态栏/底部导航等区域）
 */
@Composable
internal fun SuccessScreen(
    uiState: SuccessUiState,
    buttonType: Int,
    successParam: SuccessParam,
    totalNumsCount: Int,
    gotoFilterPage: () -> Unit,
    onBackHandle: () -> Unit,
    onAddCustomer: () -> Unit,
    successActions: SuccessActions,
    contentPadding: PaddingValues,
) {
    // A full-size column that currently holds only the top app bar, which receives the button
    // type, the total count and three callbacks.
    Column(modifier = Modifier.fillMaxSize()) {
        // ================ 1. 主按钮区（筛选、添加） ================
        CustomTopAppBar(
            buttonType = buttonType,
            totalNumsCount = totalNumsCount,
            onBackHandle = onBackHandle,
            onAddCustomer = onAddCustomer,
            gotoFilterPage = gotoFilterPage
        )

    }
}

/**
 * Adds the header rows as lazy items in a fixed order: statistics, date range, selectors, search,
 * selected tags, divider. Each item has a stable key and its own content type, and the statistics
 * and tags items exist only when enabled or non-empty.
 */
private fun LazyListScope.SuccessHeaderSelector(
    showStatistics: Boolean,
    param: SuccessParam,
    condition: SuccessCondition,
    soldData: CustomerSuccessStatisticsData,
    alarmNum: Int,
    keyword: String,
    selectedTags: List<SelectedTagItem>,
    bookDownPainter: Painter,
    searchPainter: Painter,
    followPersonDisplay: String,
    onTip: () -> Unit,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onBrandPick: () -> Unit,
    onGetcarPersonPick: () -> Unit,
    onSalePersonPick: () -> Unit,
    onSortClick: () -> Unit,
    onFollowPersonPick: () -> Unit,
    onFilter: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearchClick: () -> Unit,
    onTagRemove: (Int) -> Unit,
    onClearSelected: () -> Unit,
) {
    // The statistics row is left out entirely when showStatistics is false, so no empty item takes
    // space.
    if (showStatistics) {
        item(key = "success_header_statistics", contentType = "success_header_statistics") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The condition's totalNums is shown as the customer count next to the sold data.
                Statistics(
                    soldData = soldData,
                    developCustomerNums = condition.totalNums,
                    alarmNum = alarmNum,
                    onTip = onTip
                )
            }
        }
    }

    // 时间范围选择行
    item(key = "success_header_date", contentType = "success_header_date") {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart
        ) {
            // The date row shows the current date type and range from param, and each part
            // forwards its own click callback.
            DateRangeRow(
                dateType = param.dateType,
                startDate = param.startDate,
                endDate = param.endDate,
                stateVertical = 12,
                arrangement = 30,
                icon = bookDownPainter,
                iconPadding = 15.dp,
                onDateTypeClick = onDateTypeClick,
                onStartDateClick = onStartDateClick,
                onEndDateClick = onEndDateClick
            )
        }
    }

    // 品牌/成交人/销售人员/排序选择行
    item(key = "success_header_selectors", contentType = "success_header_selectors") {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart
        ) {
            SuccessSelectorRow(
                painter = bookDownPainter,
                onBrandPick = onBrandPick,
                onGetcarPersonPick = onGetcarPersonPick,
                onSalePersonPick = onSalePersonPick,
                onSortClick = onSortClick,
            )
        }
    }

    // The search row combines the follow-person picker, the filter button and the keyword field.
    item(key = "success_header_search", contentType = "success_header_search") {
        successHeaderSearch(
            param = param,
            followPersonDisplay = followPersonDisplay,
            bookDownPainter = bookDownPainter,
            searchPainter = searchPainter,
            keyword = keyword,
            onFollowPersonPick = onFollowPersonPick,
            onFilter = onFilter,
            onKeywordChange = onKeywordChange,
            onSearchClick = onSearchClick,
        )
    }

    // The tag row exists only while at least one filter tag is selected.
    if (selectedTags.isNotEmpty()) {
        item(key = "success_header_selected_tags", contentType = "success_header_selected_tags") {
            successHeaderSelectedTags(
                selectedTags = selectedTags,
                onTagRemove = onTagRemove,
                onClearSelected = onClearSelected,
            )
        }
    }

    // A 1 dp divider always closes the header.
    item(key = "success_header_divider", contentType = "success_header_divider") {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(id = R.color.color_F0F0F0)
        )
    }
}

/**
 * Four equal-weight selectors in one row: brand, transacting person, sales person and sort. Only
 * the last drops its divider.
 */
@Composable
private fun SuccessSelectorRow(
    painter: Painter,
    onBrandPick: () -> Unit,
    onGetcarPersonPick: () -> Unit,
    onSalePersonPick: () -> Unit,
    onSortClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 品牌/车系/车型（跟进下拉样式）
        FollowDownSelector(
            label = stringResource(id = cn.valrorio.book.R.string.customer_brand_series_and_model),
            painter = painter,
            onClick = onBrandPick,
            modifier = Modifier.weight(1f),
            labelSize = 13,
            labelColor = Color.Black,
        )

        // 成交人（跟进下拉样式）
        FollowDownSelector(
            label = stringResource(id = cn.valrorio.book.R.string.customer_transact_person),
            painter = painter,
            onClick = onGetcarPersonPick,
            modifier = Modifier.weight(1f),
            labelSize = 13,
            labelColor = Color.Black,
        )

        // 销售人员（跟进下拉样式）
        FollowDownSelector(
            label = stringResource(id = cn.valrorio.book.R.string.customer_sales_representative),
            painter = painter,
            onClick = onSalePersonPick,
            modifier = Modifier.weight(1f),
            labelSize = 13,
            labelColor = Color.Black,
        )
        // The sort selector is last, so showDivider is false and no separator follows it.
        FollowDownSelector(
            label = stringResource(id = cn.valrorio.book.R.string.sm_record_followDate_sort),
            painter = painter,
            onClick = onSortClick,
            modifier = Modifier.weight(1f),
            labelSize = 13,
            labelColor = Color.Black,
            showDivider = false,
        )
    }
}

/**
 * Shows the filter search row on a white background. The follow person's portrait, or "", is
 * passed as customerName unless every follow person is selected.
 */
@Composable
internal fun LazyItemScope.SuccessHeaderSearchItem(
    param: SuccessParam,
    brandButtonText: String,
    arrowPainter: androidx.compose.ui.graphics.painter.Painter,
    searchPrefixPainter: androidx.compose.ui.graphics.painter.Painter,
    searchPerson: String,
    onSelectBrand: () -> Unit,
    onSearchPerson: () -> Unit,
    onSearch: (String) -> Unit,
    onSelectGoCarPerson: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        // No portrait is shown while every follow person is selected.
        val customerName = if (isAllFollowPerson(param.followPersonInfo)) {
            ""
        } else {
            param.followPersonInfo.portrait ?: ""
        }
        // onSelectGoCarPerson handles both clearing the search and a long click.
        FilterSearchRow(
            brandButtonText = brandButtonText,
            shouldClearSelection = true,
            customerName = customerName,
            searchFieldWidth = 125,
            searchButtonIcon = 13,
            searchButtonColor = 30,
            arrowPainter = arrowPainter,
            searchPrefixPainter = searchPrefixPainter,
            searchButtonText = searchPerson,
            searchPadding = 15.dp,
            onInitCustomerName = onSelectBrand,
            onClickSearch = onSearchPerson,
            onSearch = onSearch,
            onClearSearch = onSelectGoCarPerson,
            onLongClickSearch = onSelectGoCarPerson
        )
    }
}

/**
 * Wraps the selected-tag bar in a white full-width box and forwards single deletes and clear-all.
 */
@Composable
internal fun LazyItemScope.SuccessHeaderTagsItem(
    selectedTags: List<BrandModel>,
    onDelete: (BrandModel) -> Unit,
    onSwipeDelete: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        SelectedTagsBar(
            selectedTags = selectedTags,
            onDelete = onDelete,
            onClearAll = onSwipeDelete
        )
    }
}

/**
 * A 38 dp row of four fixed 86 dp selector buttons spread with SpaceBetween.
 */
@Composable
private fun SuccessSelectorRow(
    arrowPainter: androidx.compose.ui.graphics.painter.Painter,
    onShowBrandFilter: () -> Unit,
    onShowCustomerPersonDialog: () -> Unit,
    onShowSalePersonDialog: () -> Unit,
    onShowSortPopup: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the first button gets a start inset, which also gives it the shape with square left
        // corners.
        SuccessSelectorButton(
            text = "车型",
            modifier = Modifier.width(86.dp),
            horizontalArrangement = Arrangement.Start,
            arrowPainter = arrowPainter,
            startEdgeContentInset = 15.dp,
            onClick = onShowBrandFilter
        )
        SuccessSelectorButton(
            text = "收车人",
            modifier = Modifier.width(86.dp),
            horizontalArrangement = Arrangement.Center,
            arrowPainter = arrowPainter,
            onClick = onShowCustomerPersonDialog
        )
        SuccessSelectorButton(
            text = "销售人",
            modifier = Modifier.width(86.dp),
            horizontalArrangement = Arrangement.Center,
            arrowPainter = arrowPainter,
            onClick = onShowSalePersonDialog
        )
        // The end padding comes after the width, so it shrinks the content area inside the same 86
        // dp.
        SuccessSelectorButton(
            text = "排序",
            modifier = Modifier
                .width(86.dp)
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.End,
            arrowPainter = arrowPainter,
            onClick = onShowSortPopup
        )
    }
}

// Success selector button: a pressable row with a label and an arrow image.
@Composable
private fun SuccessSelectorButton(
    text: String,
    modifier: Modifier,
    horizontalArrangement: Arrangement.Horizontal,
    arrowPainter: Painter,
    startEdgeContentInset: androidx.compose.ui.unit.Dp = 0.dp,

    onClick: () -> Unit
) {
    // With a start inset only the right corners are rounded at 3 dp; without one all corners are
    // rounded at 4 dp.
    val shape = if (startEdgeContentInset > 0.dp) {
        RoundedCornerShape(0.dp, 3.dp, 3.dp, 0.dp)
    } else {
        RoundedCornerShape(4.dp)
    }
    // The interaction source is remembered so the pressed state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    var tapFeedback by remember { mutableStateOf(false) }
    // The effect restarts whenever tapFeedback changes and turns it back to false 100 ms after it
    // became true.
    LaunchedEffect(tapFeedback) {
        if (tapFeedback) {
            delay(100)
            tapFeedback = false
        }
    }

    // The pressed colour shows while the finger is down and for 100 ms after a tap. The ripple is
    // off, so this colour is the only feedback, and the start inset is added after clickable, so
    // the inset area is tappable and coloured as well.
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(shape)
            .background(
                colorResource(
                    if (pressed || tapFeedback) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // The feedback flag is set before the callback, so the colour changes even if
                // onClick starts heavy work.
                tapFeedback = true
                onClick()
            }
            .padding(start = startEdgeContentInset),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is capped at 54 dp and one line with an ellipsis; its size comes from the
        // display service with 13 as the base.
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 54.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = arrowPainter,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp)
                .size(10.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/*
 * 路由参数，携带当前销售顾问与日期筛选条件；未选销售顾问且非管理员时默认为当前用户
 */
private fun customerTipRouteParams(
    bookId: Long,
    isRoot: Boolean,
    param: SuccessParam
): Map<String, Any?> {
    // With no sales persons picked, a non-root page with a logged-in user uses the current user,
    // falling back to the name "我" when the nickname is blank. A root page, or no user, gets an
    // empty list.
    val salePersons = param.salePersons.ifEmpty {
        if (!isRoot && userService.user.userId > 0) {
            val uid = userService.user.userId
            val name = userService.user.nickname.trim().ifBlank { "我" }
            listOf(
                SuccessPersonInfo(
                    userId = uid,
                    name = name,
                    headImgUrl = userService.user.portraitUrl
                )
            )
        } else {
            emptyList()
        }
    }
    // The first person's id becomes salePersonId, or 0 when the list is empty; index is always 0.
    val firstPerson = salePersons.firstOrNull()
    return mapOf(
        "index" to 0,
        "bookId" to bookId,
        "salePersonId" to (firstPerson?.userId ?: 0L),
        "salePersons" to salePersons.map { it.toRouteMap() },
        "dateType" to param.dateType,
        "startDate" to param.startDate,
        "endDate" to param.endDate
    )
}

