/*
 * Shows one book's customer list for a tip tab, with follow-person, keyword and date filters and a
 * paged, pull-to-refresh list. A LaunchedEffect on bookId resolves the book and builds the query
 * from the route's follow person, the tab's saved filters or the defaults, then starts the first
 * load. Loads run through loadMyFirstPage or loadMyNextPage, then requestMyPage and
 * fetchMyCustomers; onMyPageLoaded publishes the rows, condition and page index into pageState.
 * Customer-change events reload the tab if it is active, or flag it for reload when it is shown
 * again. A picked follow person comes back through an event keyed per tab.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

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
import androidx.compose.foundation.lazy.LazyListState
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
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.components.DateRangeRow
import cn.valrorio.book.pages.book.customer.customer.components.components.FilterSearchRow
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.Item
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
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.book.pages.book.customer.customer.components.success.SuccessBookInfo
import cn.valrorio.book.pages.book.customer.customer.components.success.bindCustomer
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val API_GET_CUSTOMERS = "customer/get/customers?"
/**
 * Sent as pageSize and also used locally: a page shorter than this ends the list, and the page
 * count is the total divided by it, rounded up.
 */
private const val PAGE_SIZE = 10
private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"
private const val ROUTE_SELECTOR_CONTACT = "pages/book/common/selector_contact/selector_contact"

/**
 * The follow / appointment customer list (tipType "alarm" or "order") of the customer tip page: a
 * follow person and search row, a date range row whose picker the caller draws, and the paged list.
 * All list data lives in [pageState], so coming back from a child page keeps the list.
 */
@Composable
fun My(
    isActive: Boolean = false,
    bookId: Long = 0L,
    initialFollowPerson: MyPersonInfo? = null,
    followCustomerTip: Boolean = false,
    followCustomerTipIndex: Int = 0,
    tipType: String = "",
    title: String = "",
    pageState: MyPageState = remember { MyPageState() },
    uiState: CustomerListUiState = remember { CustomerListUiState() },
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onDatePickerClick: (MyDateRangeResult, (MyDateRangeResult) -> Unit) -> Unit = { _, _ -> },
    bindMode: Boolean = false,
    bindCallbackId: String = "",
) {
    val logger = remember { Logger("CustomerMy") }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val defaultFlingBehavior = ScrollableDefaults.flingBehavior()
    // 限制最大甩动速度，避免快速滑动时一次滚过太多项。
    val flingBehavior = remember(defaultFlingBehavior, density) {
        // The cap is given in dp and converted with the current density, so at density 3.0 it
        // becomes 10,500 px. The remember keys rebuild it when the density or the default fling
        // changes.
        CappedFlingBehavior(with(density) { 3500.dp.toPx() }, defaultFlingBehavior)
    }
    // Starts from the position saved in uiState, so a list recreated after a child page opens
    // where the user left it.
    val listState = rememberLazyListState(uiState.firstVisibleItemIndex, uiState.firstVisibleItemScrollOffset)
    // Updated-state holders let the effects and event handlers registered once below call the
    // latest callbacks and read the latest isActive, not those from the first composition.
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    // Kept as a State rather than a delegate, because bindCustomer receives the holder itself.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnDatePickerClick by rememberUpdatedState(onDatePickerClick)
    val currentIsActive by rememberUpdatedState(isActive)
    var book by pageState.bookState
    var param by pageState.paramState
    val dataList by pageState.dataListState
    var keyword by pageState.keywordState
    var showGoTop by pageState.isShowGoTopState
    val condition by pageState.conditionState
    // The spinner starts only when no rows are held and uiState has never finished a load, so a
    // revisit with a kept list shows no loading text.
    var loading by remember(pageState) { mutableStateOf(dataList.isEmpty() && !uiState.loadedOnce) }
    var refreshing by remember(pageState) { mutableStateOf(false) }
    var loadingMore by remember(pageState, uiState) { mutableStateOf(false) }
    // Each tab keeps its own follow-person callback, keyed by its filter tab type.
    val followPersonCallbackKey = CustomerFilterStateStore.callbackKey(
        userService.user.userId, book.bookId, followCustomerTipIndex, "followPerson"
    )

    // Refresh shows the pull indicator and Reload shows the loading text, while Load shows
    // neither, so an event-driven reload stays silent. Both flags are cleared after
    // loadMyFirstPage returns, whether or not it produced a page.
    fun load(mode: MyLoadMode) {
        scope.launch {
            refreshing = mode == MyLoadMode.Refresh
            if (mode == MyLoadMode.Reload) loading = true
            loadMyFirstPage(logger, pageState, uiState, tipType)
            loading = false
            refreshing = false
        }
    }

    // The new param is written before the save and the reload, so both read it from pageState.
    // pageIndex goes back to 1 because the next load starts from the first page.
    fun applyParam(next: MyParam) {
        param = next.copy(pageIndex = 1)
        // In the tip page the filters are kept per tab (followCustomerTipIndex) for the next visit.
        scope.launch { saveFilterState(followCustomerTip, followCustomerTipIndex, pageState.bookState, pageState.paramState) }
        uiState.resetForQueryChange()
        scope.launch { listState.scrollToItem(0) }
        load(MyLoadMode.Reload)
    }

    // Runs again only when the route's bookId changes. Returning to the page with the same key
    // does not rebuild the query.
    LaunchedEffect(bookId) {
        book = fetchMyBookInfo(bookId, logger)
        // Another book starts from the route's follow person; the same book keeps the list it has.
        if (!pageState.initializedState.value || book.bookId != pageState.lastBookIdState.value) {
            // These two flags record which book the param was built for, so a later run for the
            // same book skips straight to the reload check.
            pageState.initializedState.value = true
            pageState.lastBookIdState.value = book.bookId
            // A follow person passed in wins over the filters saved for this tab.
            val saved = if (followCustomerTip && initialFollowPerson == null) {
                CustomerFilterStateStore.get(userService.user.userId, book.bookId, followCustomerTipIndex)
            } else {
                null
            }
            val default = defaultParam()
            // Priority is route person, then saved filters, then defaults. Saved fields are
            // applied one by one, and a blank saved dateType, date or name falls back to the
            // default for that field only.
            param = when {
                initialFollowPerson != null -> normalizeFollowPerson(initialFollowPerson).let { info ->
                    default.copy(followPerson = info.name, followPersonInfo = info)
                }
                saved != null -> default.copy(
                    types = saved.types,
                    levels = saved.levels,
                    customerSources = saved.customerSources,
                    links = saved.links.map { MyLinkInfo(it.bookId, it.name) },
                    followPerson = saved.followPerson.ifBlank { default.followPerson },
                    followPersonInfo = MyPersonInfo(
                        saved.followPersonInfo.userId,
                        saved.followPersonInfo.name.ifBlank { default.followPersonInfo.name },
                        saved.followPersonInfo.portrait
                    ),
                    dateType = saved.dateType.ifBlank { default.dateType },
                    startDate = saved.startDate.ifBlank { default.startDate },
                    endDate = saved.endDate.ifBlank { default.endDate },
                    search = saved.search
                )
                else -> default
            }
            // Mirrors the query's search into the text box, so a saved search is shown as typed
            // text.
            keyword = param.search
            // Forces the reload below even when dataList still holds rows from the previous book.
            pageState.needsReloadState.value = true
        }
        // A list kept for the same book with rows and no pending flag is shown as is, without a
        // request.
        if (pageState.needsReloadState.value || dataList.isEmpty()) {
            pageState.needsReloadState.value = false
            load(MyLoadMode.Reload)
        }
    }

    // A changed customer elsewhere reloads the shown tab at once, a hidden one when it is shown again.
    LaunchedEffect(isActive) {
        // The initialized check keeps an activation that arrives before the bookId effect built
        // the param from loading with an unset query.
        if (isActive && pageState.needsReloadState.value && pageState.initializedState.value) {
            pageState.needsReloadState.value = false
            load(MyLoadMode.Reload)
        }
    }

    DisposableEffect(pageState) {
        // An active tab reloads silently in Load mode. A hidden tab only sets the flag, which the
        // isActive effect or the page-show event consumes later.
        val onCustomerChanged: (Any?) -> Unit = {
            if (currentIsActive) load(MyLoadMode.Load) else pageState.needsReloadState.value = true
        }
        SubscriptionDisposer(
            EventUtil.on("customer-page-reload-0", onCustomerChanged),
            EventUtil.on("customer.updateCustomer", onCustomerChanged),
            EventUtil.on("customer.addCustomer", onCustomerChanged),
            EventUtil.on("customer.uptCustomer", onCustomerChanged),
            EventUtil.on("customer.delCustomer", onCustomerChanged),
            EventUtil.on("customer.refreshCustomer", onCustomerChanged),
            EventUtil.on("customer-page-show") {
                // Page-show reloads in Reload mode, so the loading text appears, and only when a
                // change was flagged while hidden.
                if (currentIsActive && pageState.needsReloadState.value) {
                    pageState.needsReloadState.value = false
                    load(MyLoadMode.Reload)
                }
            },
            mutableMapOf()
        )
    }

    // The key depends on user, book and tab index, so the subscription moves to a new key once the
    // book is resolved.
    DisposableEffect(followPersonCallbackKey) {
        // No key before the book and user are known.
        if (followPersonCallbackKey.isBlank()) return@DisposableEffect onDispose { }
        // A payload that is not a map is ignored. The picked person is normalized, so an
        // all-members pick with userId 0 becomes the single "全部" form.
        val subscriptionId = EventUtil.on(followPersonCallbackKey) { data ->
            val picked = data.asMap() ?: return@on
            val info = normalizeFollowPerson(
                MyPersonInfo(picked["userId"].asLong(), picked["name"].asString(), picked["portrait"].asString())
            )
            // param is read through the pageState delegate when the event fires, so the other
            // filters current at that moment are kept.
            applyParam(param.copy(followPerson = info.name, followPersonInfo = info))
        }
        FollowPersonCallbackDisposer(followPersonCallbackKey, subscriptionId)
    }

    // Keeps the scroll position for the way back and shows the go-top button past the first row.
    LaunchedEffect(listState) {
        // The pair emits whenever the index or offset changes. The saved position is left alone
        // while uiState protects it. With the first row scrolled 99 px the button stays hidden; at
        // 100 px it shows.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect { (index, offset) ->
            if (!uiState.isScrollPositionProtected()) uiState.updateScrollPosition(index, offset)
            showGoTop = index > 0 || offset >= 100
        }
    }

    // The next page is asked for when the last rows come into view.
    LaunchedEffect(listState, pageState, uiState) {
        // The footer and spacer items count as indices too. With 10 rows, a last visible index of
        // 7 triggers a load (7 ≥ 10 − 3) and 6 does not. The guards read the current state values
        // at each emission.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { lastIndex ->
            if (loadingMore || loading || condition.isLastPage || dataList.isEmpty() || lastIndex < dataList.size - 3) return@collect
            // While the flag is set, further emissions return early and the footer shows the
            // fetching text.
            loadingMore = true
            loadMyNextPage(logger, pageState, uiState, tipType)
            loadingMore = false
        }
    }

    // Field 0 is used for the type and start date and field 1 for the end date. The result goes
    // through applyParam, so it is saved per tab and reloads the list.
    fun openDatePicker(activeDateField: Int) {
        currentOnDatePickerClick(
            MyDateRangeResult(param.dateType, param.startDate, param.endDate, activeDateField)
        ) { result ->
            applyParam(param.copy(dateType = result.dateType, startDate = result.startDate, endDate = result.endDate))
        }
    }

    Column(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            // The picker is handed followPersonCallbackKey as its event, the key subscribed above,
            // so its pick returns through applyParam. Typing only edits keyword, and the query
            // changes on confirm with the text trimmed.
            FilterSearchRow(
                // Only a manager, or a member allowed to see all customers, picks another follow person.
                showFollowPerson = book.managerRole || book.getCustomer,
                showFilter = false,
                followPersonText = param.followPerson,
                keyword = keyword,
                onFollowPersonPick = {
                    uiState.rememberChildRouteNavigation()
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
            // The date type and start date both open the picker on field 0.
            DateRangeRow(
                dateType = param.dateType,
                startDate = param.startDate,
                endDate = param.endDate,
                onDateTypeClick = { openDatePicker(0) },
                onStartDateChange = { openDatePicker(0) },
                onEndDateChange = { openDatePicker(1) }
            )
            // Shows the server's total from the last page, e.g. title followed by (25).
            if (title.isNotBlank()) {
                Text(
                    text = "$title（${condition.totalNums}）",
                    modifier = Modifier.padding(start = 10.dp, top = 4.dp, bottom = 6.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(13f).sp
                )
            }
        }
        // weight(1f) gives the list all the height left under the white header.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Pulling runs Refresh mode, which shows this indicator until the first page returns.
            Refresher(refreshing, { load(MyLoadMode.Refresh) }, modifier = Modifier.fillMaxSize()) {
                LazyColumn(state = listState, flingBehavior = flingBehavior, modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by item.id, so the list must hold each id only once.
                    itemsIndexed(dataList, key = { _, item -> item.id }) { _, item ->
                        Item(
                            "my",
                            item,
                            bookRole = book.bookRole,
                            selectedCustomerId = uiState.selectedCustomerId,
                            shakeVersion = uiState.shakeVersion,
                            consumedShakeVersion = uiState.consumedShakeVersion,
                            shakeRunning = uiState.shakeRunning,
                            navigationPressed = uiState.navigationPressedCustomerId == item.id,
                            onShakeConsumed = ShakeStartedHandler(uiState),
                            onClick = {
                                // In bind mode (the car's bind-customer page) a click binds the customer, as the success tab does.
                                if (bindMode) {
                                    // Bind mode asks for confirmation first; only a confirmed
                                    // dialog starts the bind.
                                    Uni.showModal(content = "确定绑定此客户吗？") { result ->
                                        if (result.confirm) {
                                            // Passes the route's bookId, not the resolved
                                            // book.bookId, together with the back callback holder.
                                            scope.launch { bindCustomer(logger, item, SuccessBookInfo(bookId = bookId), bindCallbackId, currentOnBack) }
                                        }
                                    }
                                } else {
                                    // The private overload saves the scroll position before
                                    // navigating.
                                    openCustomer(uiState, listState, item, currentOnNavigate)
                                }
                            }
                        )
                    }
                    // Cases are checked in order: text for loading with no rows, empty, loading
                    // more, last page, then the pull-up hint. The empty states get 120 dp padding
                    // so the text sits mid-list.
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
                    // A fixed trailing spacer item, always after the footer.
                    item(content = ComposableSingletonsMy.spacerItem)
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
                        .clickable {
                            // The button hides at once. The scroll collector shows it again if the
                            // list is not yet at the top.
                            scope.launch { listState.animateScrollToItem(0) }
                            showGoTop = false
                        }
                )
            }
        }
    }
}

/**
 * A customer the user may not view only gets a dialog, so the position is saved only when
 * navigation can follow.
 */
private fun openCustomer(
    uiState: CustomerListUiState,
    listState: LazyListState,
    item: CustomerListItem,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    if (!item.noAuth) uiState.updateScrollPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    openCustomer(uiState, item, onNavigate)
}

/** Opens a listed customer on the create page, or tells a user who may not see other follow persons' customers. */
internal fun openCustomer(uiState: CustomerListUiState, item: CustomerListItem, onNavigate: (String, Map<String, Any?>) -> Unit) {
    if (item.noAuth) {
        Uni.showModal(
            title = "提示",
            content = "您暂无权限查看其他跟进人的客户详情！如有需要请联系账本管理员给您开通权限。",
            showCancel = false,
        )
        return
    }
    // A zero request id stops the navigation; any other id is forwarded as
    // __routeTransitionRequestId.
    val transitionRequestId = uiState.beginCustomerNavigation(item.id)
    if (transitionRequestId == 0L) return
    // An item with an empty raw map sends only its id and nickname as the customer.
    onNavigate(
        ROUTE_CUSTOMER_CREATE,
        mapOf("customer" to item.raw.ifEmpty { mapOf("id" to item.id, "nickname" to item.nickname) }, "__routeTransitionRequestId" to transitionRequestId)
    )
}

// A person without user id named "", "全部" or "全部成员" is the all-members filter, kept as one "全部" form.
private fun normalizeFollowPerson(person: MyPersonInfo): MyPersonInfo {
    val name = person.name.trim()
    // (0, " 全部成员 ") becomes (0, "全部"). (5, " 全部 ") keeps userId 5 and only has its name trimmed,
    // because the all-members form needs userId 0.
    return if (person.userId == 0L && name in setOf("", "全部", "全部成员")) MyPersonInfo(0L, "全部") else person.copy(name = name)
}

/**
 * Reads the book on the IO dispatcher. The two customer flags come from the book's jsonData map,
 * and any non-zero managerRole counts as manager.
 */
internal suspend fun fetchMyBookInfo(bookId: Long, logger: Logger): MyBookInfo {
    // A non-positive bookId falls back to the service's current book.
    val resolvedBookId = if (bookId > 0) bookId else bookService.getBookId()
    // Without any book id, a default MyBookInfo is returned and no lookup is made.
    if (resolvedBookId <= 0) return MyBookInfo()
    return try {
        val book = withContext(Dispatchers.IO) { bookService.getBookById(resolvedBookId) }
        val jsonData = book?.jsonData.asMap().orEmpty()
        MyBookInfo(
            resolvedBookId,
            book?.bookRole ?: "",
            book?.bookType ?: "",
            jsonData["getCustomer"].asBoolean(),
            jsonData["getMycustomer"].asBoolean(),
            (book?.managerRole ?: 0) != 0
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled effect stops instead of being logged as an
        // error.
        throw e
    } catch (e: Throwable) {
        logger.error("[CustomerMy] fetchMyBookInfo error", e.message ?: "")
        // On failure, the resolved id is kept so the list can still be queried, and the role and
        // permission fields keep their defaults.
        MyBookInfo(bookId = resolvedBookId)
    }
}

/**
 * Sends both level and levels, with type fixed to "my"; the links are flattened to bookId and name
 * maps.
 */
private suspend fun fetchMyCustomers(bookId: Long, param: MyParam, tipType: String, pageIndex: Int): MyLoadResult {
    val payload = mapOf(
        "userId" to userService.user.userId,
        "bookId" to bookId,
        "type" to "my",
        "tipType" to tipType,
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
    // A non-200 answer throws with the server's msg or a default text. requestMyPage catches it,
    // logs it and returns null.
    if (response.responseCode() != 200) throw IllegalStateException(response["msg"].asString("加载客户失败"))
    val data = response["data"].asMap().orEmpty()
    val condition = data["condition"].asMap().orEmpty()
    return MyLoadResult(
        list = data["list"].asMapList().map(::createCustomerListItem),
        condition = MyCondition(condition["isLastPage"].asBoolean(), condition["totalNums"].asInt())
    )
}

/**
 * The book id and param are captured before the request. The result is null when there is no book
 * or user, when the answer is stale, or when the request failed.
 */
private suspend fun requestMyPage(
    logger: Logger,
    pageState: MyPageState,
    tipType: String,
    pageIndex: Int
): SmoothPagedListPage<CustomerListItem>? {
    val bookId = pageState.bookState.value.bookId
    val requestParam = pageState.paramState.value
    if (bookId <= 0 || userService.user.userId <= 0) return null
    return try {
        val result = fetchMyCustomers(bookId, requestParam, tipType, pageIndex)
        // Drop the page when the book or the filters changed while it was loading.
        if (bookId != pageState.bookState.value.bookId || requestParam.copy(pageIndex = 1) != pageState.paramState.value.copy(pageIndex = 1)) return null
        // A short page also ends the list; a missing total falls back to what is known.
        val lastPage = result.condition.isLastPage || result.list.size < PAGE_SIZE
        // Page 3 with 4 rows and a server total of 0 gives max(0, 2 × 10 + 4) = 24, and (24 + 9) /
        // 10 = 3 pages.
        val total = maxOf(result.condition.totalNums, (pageIndex - 1) * PAGE_SIZE + result.list.size)
        SmoothPagedListPage(result.list, total, (total + PAGE_SIZE - 1) / PAGE_SIZE, PAGE_SIZE, lastPage, result)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        logger.error("[CustomerMy] requestMyPage page=$pageIndex error", cause.message ?: "")
        null
    }
}

/**
 * pageIndex only grows through maxOf, so a lower page finishing late cannot move it back. The rows
 * come from smoothList, which holds every loaded page rather than just this one.
 */
private fun onMyPageLoaded(pageState: MyPageState, uiState: CustomerListUiState, pageIndex: Int, page: SmoothPagedListPage<CustomerListItem>) {
    pageState.conditionState.value = MyCondition(isLastPage = page.lastPage, totalNums = page.total)
    pageState.paramState.value = pageState.paramState.value.copy(pageIndex = maxOf(pageState.paramState.value.pageIndex, pageIndex))
    pageState.dataListState.value = pageState.smoothList.loadedItems()
    uiState.cacheItems(pageState.dataListState.value)
}

/**
 * beginFirstPage is called before the generation is read, so this call's own generation is the one
 * compared after the request.
 */
internal suspend fun loadMyFirstPage(logger: Logger, pageState: MyPageState, uiState: CustomerListUiState, tipType: String) {
    pageState.smoothList.beginFirstPage()
    val generation = pageState.smoothList.pagerGeneration
    val page = requestMyPage(logger, pageState, tipType, 1)
    // A load begun after this one (a customer added meanwhile) asked later: this older answer is dropped.
    if (page != null && generation == pageState.smoothList.pagerGeneration) {
        pageState.smoothList.initialize(page)
        onMyPageLoaded(pageState, uiState, 1, page)
    }
    // Marked loaded even when no page was accepted, so a later composition does not start with the
    // loading text again.
    uiState.markLoaded()
}

internal suspend fun loadMyNextPage(logger: Logger, pageState: MyPageState, uiState: CustomerListUiState, tipType: String) {
    // Asks for the page after the highest contiguous one. With pages 1, 2 and 4 loaded, page 3 is
    // next. A null result from loadPage publishes nothing.
    val pageIndex = pageState.smoothList.highestContiguousLoadedPage() + 1
    pageState.smoothList.loadPage(pageIndex) { index -> requestMyPage(logger, pageState, tipType, index) }?.let { page ->
        onMyPageLoaded(pageState, uiState, pageIndex, page)
    }
}
