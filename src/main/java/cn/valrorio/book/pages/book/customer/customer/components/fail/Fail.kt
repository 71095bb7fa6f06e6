/*
 * Shows a book's lost customers as a paged list under a follow-person and keyword row and a
 * date-range row. The list data and the filters live in a FailPageState taken from
 * FailPageStateStore for the given listUiState, and the composable only reads and writes its
 * states. Every filter change goes through applyParam, which resets the page to 1 and calls load.
 * loadFailFirstPage and loadFailNextPage both fetch through requestFailPage and publish through
 * onFailPageLoaded. Customer events reload at once when the tab is selected; otherwise they only
 * mark a pending reload, which runs when the tab is shown again.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.components.my.openCustomer
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.components.DateRangeRow
import cn.valrorio.book.pages.book.customer.customer.components.components.FilterSearchRow
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.Item
import cn.valrorio.book.pages.book.customer.customer.components.my.fetchMyBookInfo
import cn.valrorio.book.pages.book.customer.models.createCustomerListItem
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// No file names the lost customers' request: they are asked for beside the other tabs' lists, as the type the
// customer pages call 已流失客户 (lost).
private const val API_GET_CUSTOMERS = "customer/get/customers?"
/**
 * Rows per request. It is sent as pageSize and is also used to spot a short last page and to count
 * pages.
 */
private const val PAGE_SIZE = 10
private const val ROUTE_SELECTOR_CONTACT = "pages/book/common/selector_contact/selector_contact"

/**
 * 已流失客户：跟进人与搜索、战败日期范围（选择器由调用方绘制）与分页列表。列表数据在 [FailPageState] 里，
 * 从子页返回时保留。
 */
@Composable
fun Fail(
    selected: Boolean = false,
    bookId: Long = 0L,
    listUiState: CustomerListUiState = remember { CustomerListUiState() },
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onOpenDateRange: (FailDateRangeResult, (FailDateRangeResult) -> Unit) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CustomerFail") }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val defaultFlingBehavior = ScrollableDefaults.flingBehavior()
    // The fling value is 3500dp turned into pixels for the current density, for example 10500 px
    // at density 3. It is rebuilt when the density or the default fling changes.
    val flingBehavior = remember(defaultFlingBehavior, density) {
        FailCappedFlingBehavior(with(density) { 3500.dp.toPx() }, defaultFlingBehavior)
    }
    // Keyed on listUiState, so the store is asked again only when a different listUiState is
    // passed in.
    val pageState = remember(listUiState) { FailPageStateStore.get(listUiState) }
    // The list starts at the scroll position saved in listUiState, so coming back to the tab keeps
    // its place.
    val listState = rememberLazyListState(listUiState.firstVisibleItemIndex, listUiState.firstVisibleItemScrollOffset)
    // The event handlers and effects below outlive single compositions; reading through these
    // keeps them on the latest onNavigate and selected.
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val currentSelected by rememberUpdatedState(selected)
    // These delegates read and write the states held in pageState, so every change lands in the
    // stored state rather than in local memory.
    var book by pageState.bookState
    var param by pageState.paramState
    val dataList by pageState.dataListState
    var keyword by pageState.keywordState
    var showGoTop by pageState.isShowGoTopState
    val condition by pageState.conditionState
    var loading by pageState.isLoadingState
    var refreshing by pageState.refreshingState
    var loadingMore by pageState.loadingMoreState
    // The follow-person pick comes back on the tab's own key (scope 2, as the fail filters are saved).
    val followPersonCallbackKey = CustomerFilterStateStore.callbackKey(userService.user.userId, book.bookId, 2, "followPerson")

    // Each call starts its own coroutine. Refresh shows only the pull indicator, Reload only the
    // loading flag, and Load neither, which gives customer events a quiet reload. Both flags and
    // firstLoadingState are cleared once the first-page call returns, whether or not it brought
    // data.
    fun load(mode: FailLoadMode) {
        scope.launch {
            refreshing = mode == FailLoadMode.Refresh
            if (mode == FailLoadMode.Reload) loading = true
            loadFailFirstPage(logger, pageState, listUiState)
            loading = false
            refreshing = false
            pageState.firstLoadingState.value = false
        }
    }

    fun applyParam(next: FailParam) {
        param = next.copy(pageIndex = 1)
        listUiState.resetForQueryChange()
        // The scroll runs in its own coroutine, so the load below does not wait for it.
        scope.launch { listState.scrollToItem(0) }
        load(FailLoadMode.Reload)
    }

    // The book info is awaited first, so book.bookId, and with it the selected effect below,
    // changes only after the fetch returns.
    LaunchedEffect(bookId) {
        val info = fetchMyBookInfo(bookId, logger)
        book = FailBookInfo(info.bookId, info.bookRole, info.bookType, info.getCustomer, info.getMycustomer, info.managerRole)
        // Another book starts from the default filters; the same book keeps the list it has.
        if (book.bookId != pageState.lastBookIdState.value) {
            pageState.lastBookIdState.value = book.bookId
            param = defaultParam()
            keyword = ""
            // Only a flag is set here; the selected effect, keyed on book.bookId, starts the load.
            pageState.pendingReloadState.value = true
        }
    }

    // The tab loads when it is first shown, and again when a customer changed while it was hidden.
    LaunchedEffect(selected, book.bookId) {
        // && binds before ||, so this reads: the tab is selected, the book is valid, and either a
        // reload is pending or the list is empty and was never loaded.
        if (selected && book.bookId > 0 && (pageState.pendingReloadState.value || dataList.isEmpty() && !listUiState.loadedOnce)) {
            // The flag is cleared before the load so that another trigger does not start a second
            // one.
            pageState.pendingReloadState.value = false
            load(FailLoadMode.Reload)
        }
    }

    DisposableEffect(pageState) {
        // A selected tab reloads at once in Load mode; a hidden one only marks the reload for
        // later.
        val onCustomerChanged: (Any?) -> Unit = {
            if (currentSelected) load(FailLoadMode.Load) else pageState.pendingReloadState.value = true
        }
        // Seven subscriptions are taken once per pageState and handed, with a map, to
        // FailSubscriptionDisposer, which the effect returns as its result.
        FailSubscriptionDisposer(
            EventUtil.on("customer-page-reload-2", onCustomerChanged),
            EventUtil.on("customer.updateCustomer", onCustomerChanged),
            EventUtil.on("customer.addCustomer", onCustomerChanged),
            EventUtil.on("customer.uptCustomer", onCustomerChanged),
            EventUtil.on("customer.delCustomer", onCustomerChanged),
            EventUtil.on("customer.refreshCustomer", onCustomerChanged),
            EventUtil.on("customer-page-show") {
                // Each time the page is shown, the selected customer's row is asked to shake,
                // before any pending reload starts.
                listUiState.requestSelectedCustomerShake()
                if (currentSelected && pageState.pendingReloadState.value) {
                    pageState.pendingReloadState.value = false
                    load(FailLoadMode.Reload)
                }
            },
            mutableMapOf()
        )
    }

    DisposableEffect(followPersonCallbackKey) {
        // With a blank key nothing is subscribed and an empty disposer is returned.
        if (followPersonCallbackKey.isBlank()) return@DisposableEffect onDispose { }
        val subscriptionId = EventUtil.on(followPersonCallbackKey) { data ->
            val picked = data.asMap() ?: return@on
            val info = FailPersonInfo(picked["userId"].asLong(), picked["name"].asString(), picked["portrait"].asString())
            // param is read through its delegate here, so the pick is applied to the filters
            // current when the callback runs, not those at subscription time.
            applyParam(param.copy(followPerson = info.name, followPersonInfo = info))
        }
        FailFollowPersonDisposer(followPersonCallbackKey, subscriptionId)
    }

    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect { (index, offset) ->
            if (!listUiState.isScrollPositionProtected()) listUiState.updateScrollPosition(index, offset)
            // The go-top button appears once the first row has scrolled out or has been scrolled
            // by 100 px or more, for example index 0 with offset 120.
            showGoTop = index > 0 || offset >= 100
        }
    }

    // The next page is asked for when the last rows come into view.
    LaunchedEffect(listState, pageState) {
        // Emits the index of the last visible item, or 0 when none is laid out. With 10 rows, the
        // next page is asked for once index 7 is visible; the footer items after the rows count as
        // well.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { lastIndex ->
            if (loadingMore || loading || condition.isLastPage || dataList.isEmpty() || lastIndex < dataList.size - 3) return@collect
            // loadingMore stays true for the whole suspend call, which blocks new requests in the
            // guard above and makes the footer say it is fetching.
            loadingMore = true
            loadFailNextPage(logger, pageState, listUiState)
            loadingMore = false
        }
    }

    // activeDateField tells the picker which date to edit: 0 for the type and the start date, 1
    // for the end date.
    fun openDateRange(activeDateField: Int) {
        onOpenDateRange(FailDateRangeResult(param.dateType, param.startDate, param.endDate, activeDateField)) { result ->
            applyParam(param.copy(dateType = result.dateType, startDate = result.startDate, endDate = result.endDate))
        }
    }

    Column(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            // The follow-person picker is offered to managers or when getCustomer is set. It opens
            // with followPersonCallbackKey as its event, so the chosen person comes back through
            // the subscription above.
            FilterSearchRow(
                showFollowPerson = book.managerRole || book.getCustomer,
                showFilter = false,
                followPersonText = param.followPerson,
                keyword = keyword,
                onFollowPersonPick = {
                    listUiState.rememberChildRouteNavigation()
                    currentOnNavigate(
                        ROUTE_SELECTOR_CONTACT,
                        mapOf(
                            "title" to "选择跟进人",
                            "item" to mapOf("userId" to param.followPersonInfo.userId, "name" to param.followPersonInfo.name),
                            "bookId" to book.bookId,
                            "showAll" to true,
                            "event" to followPersonCallbackKey
                        )
                    )
                },
                onKeywordChange = { keyword = it },
                onSearchConfirm = { applyParam(param.copy(search = keyword.trim())) }
            )
            DateRangeRow(
                dateType = param.dateType,
                startDate = param.startDate,
                endDate = param.endDate,
                onDateTypeClick = { openDateRange(0) },
                onStartDateChange = { openDateRange(0) },
                onEndDateChange = { openDateRange(1) }
            )
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Pulling down runs load in Refresh mode.
            Refresher(refreshing, { load(FailLoadMode.Refresh) }, modifier = Modifier.fillMaxSize()) {
                LazyColumn(state = listState, flingBehavior = flingBehavior, modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by customer id, so LazyColumn needs the ids to be unique
                    // across all loaded pages. Type "lost" makes each row show follow dates
                    // instead of sale data.
                    itemsIndexed(dataList, key = { _, item -> item.id }) { _, item ->
                        Item(
                            "lost",
                            item,
                            bookRole = book.bookRole,
                            selectedCustomerId = listUiState.selectedCustomerId,
                            shakeVersion = listUiState.shakeVersion,
                            consumedShakeVersion = listUiState.consumedShakeVersion,
                            shakeRunning = listUiState.shakeRunning,
                            navigationPressed = listUiState.navigationPressedCustomerId == item.id,
                            onShakeConsumed = markSelectedShakeHandler(listUiState),
                            onClick = { openCustomer(listUiState, item, currentOnNavigate) }
                        )
                    }
                    item {
                        Text(
                            text = when {
                                loading && dataList.isEmpty() -> "加载中..."
                                dataList.isEmpty() -> "暂无客户"
                                loadingMore -> "正在拼命拉取..."
                                condition.isLastPage -> "-- 没有更多了 --"
                                else -> "上拉加载更多"
                            },
                            modifier = Modifier.fillMaxWidth().padding(vertical = if (dataList.isEmpty()) 120.dp else 14.dp),
                            color = colorResource(R.color.color_C4C4C4),
                            fontSize = displayService.getFontSize(14f).sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    item(content = ComposableSingletonsFail.bottomSpacer)
                }
            }
            if (showGoTop) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(CircleShape)
                        .clickable { scope.launch { failScrollToTop(listState, pageState, pageState.isShowGoTopState) } }
                )
            }
        }
    }
}

/**
 * Returns null when there is no book or user, when the request or its parsing fails, or when the
 * filters changed during the request; only cancellation is thrown.
 */
private suspend fun requestFailPage(logger: Logger, pageState: FailPageState, pageIndex: Int): SmoothPagedListPage<CustomerListItem>? {
    // The book and filters are read once here, so the check after the request compares against
    // what was actually sent.
    val bookId = pageState.bookState.value.bookId
    val param = pageState.paramState.value
    if (bookId <= 0 || userService.user.userId <= 0) return null
    return try {
        val payload = mapOf(
            "userId" to userService.user.userId,
            "bookId" to bookId,
            "type" to "lost",
            "followPerson" to param.followPerson,
            "followPersonId" to param.followPersonInfo.userId,
            "dateType" to param.dateType,
            "startDate" to param.startDate,
            "endDate" to param.endDate,
            "level" to param.level,
            "levels" to param.levels,
            "types" to param.types,
            "customerSources" to param.customerSources,
            "links" to param.links.map { mapOf("bookId" to it.bookId, "name" to it.name) },
            "search" to param.search,
            "currentPage" to pageIndex,
            "pageSize" to PAGE_SIZE
        )
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(API_GET_CUSTOMERS, payload) }
        // A code other than 200 becomes an exception carrying the msg field, with "加载客户失败" given
        // as the fallback; the catch below logs it and returns null.
        if (response.responseCode() != 200) throw IllegalStateException(response["msg"].asString("加载客户失败"))
        val data = response["data"].asMap().orEmpty()
        val result = FailLoadResult(
            data["list"].asMapList().map(::createCustomerListItem),
            data["condition"].asMap().orEmpty().let { FailCondition(it["isLastPage"].asBoolean(), it["totalNums"].asInt()) }
        )
        // Drop the page when the book or the filters changed while it was loading.
        if (bookId != pageState.bookState.value.bookId || param.copy(pageIndex = 1) != pageState.paramState.value.copy(pageIndex = 1)) return null
        // A page shorter than PAGE_SIZE also counts as the last one, for example 7 rows while
        // isLastPage is false.
        val lastPage = result.condition.isLastPage || result.list.size < PAGE_SIZE
        // The total is at least the number of rows known so far: page 3 with 4 rows gives 24 even
        // if totalNums is 0.
        val total = maxOf(result.condition.totalNums, (pageIndex - 1) * PAGE_SIZE + result.list.size)
        // The page count rounds up: a total of 24 gives (24 + 9) / 10 = 3.
        SmoothPagedListPage(result.list, total, (total + PAGE_SIZE - 1) / PAGE_SIZE, PAGE_SIZE, lastPage, result)
    } catch (cause: CancellationException) {
        // Cancellation is passed on, so a cancelled load stops instead of turning into a null
        // page.
        throw cause
    } catch (cause: Throwable) {
        logger.error("[CustomerFail] requestFailPage page=$pageIndex error", cause.message ?: "")
        null
    }
}

private fun onFailPageLoaded(pageState: FailPageState, listUiState: CustomerListUiState, pageIndex: Int, page: SmoothPagedListPage<CustomerListItem>) {
    pageState.conditionState.value = FailCondition(isLastPage = page.lastPage, totalNums = page.total)
    // The page index only grows, so a late answer for an earlier page never moves it back.
    pageState.paramState.value = pageState.paramState.value.copy(pageIndex = maxOf(pageState.paramState.value.pageIndex, pageIndex))
    // The shown list is rebuilt from all the items the smooth list holds, not just this page.
    pageState.dataListState.value = pageState.smoothList.loadedItems()
    listUiState.cacheItems(pageState.dataListState.value)
}

private suspend fun loadFailFirstPage(logger: Logger, pageState: FailPageState, listUiState: CustomerListUiState) {
    pageState.smoothList.beginFirstPage()
    val generation = pageState.smoothList.pagerGeneration
    // A load begun after this one asked later: this older answer is dropped.
    requestFailPage(logger, pageState, 1)?.takeIf { generation == pageState.smoothList.pagerGeneration }?.let { page ->
        pageState.smoothList.initialize(page)
        onFailPageLoaded(pageState, listUiState, 1, page)
    }
    // markLoaded is called whether or not a page arrived.
    listUiState.markLoaded()
}

private suspend fun loadFailNextPage(logger: Logger, pageState: FailPageState, listUiState: CustomerListUiState) {
    // The next page follows the highest page loaded without a gap: with pages 1 and 2 loaded, it
    // asks for page 3.
    val pageIndex = pageState.smoothList.highestContiguousLoadedPage() + 1
    // A null page from loadPage leaves the list, the condition and the page index as they were.
    pageState.smoothList.loadPage(pageIndex) { index -> requestFailPage(logger, pageState, index) }?.let { page ->
        onFailPageLoaded(pageState, listUiState, pageIndex, page)
    }
}
