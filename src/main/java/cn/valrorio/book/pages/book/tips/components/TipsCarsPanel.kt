/*
 * Loads and shows one tab of reminder cars, page by page, from the tips list endpoint, with chips
 * for status, sort, brand, carport and car receiver. TipsCarsPanel keeps a
 * MutableState<TipsCarsPanelState> under a cache key, restores it and the scroll position from
 * TipsCarsPanelStateStore on entry, and writes a snapshot back on dispose. Filter choices arrive
 * from EventUtil events or action sheets and go through reloadTipsPanel, which asks for page 1 via
 * loadTipsPage; scrolling toward the end asks loadTipsPage for the next page. A shared request
 * serial drops answers of superseded requests, and only first-page loads pass tips counts up
 * through onTipsDataChange.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.responseCode
import cn.valrorio.book.services.toBill
import cn.valrorio.book.services.toTipsInfo
import cn.valrorio.common.components.SoldItem
import cn.valrorio.common.components.StockItem
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.TipsInfo
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TIPS_LIST_API = "bill/get/tips/list"
/**
 * Sent as pageSize, and a reply holding fewer bills than this is treated as the last page.
 */
private const val TIPS_PAGE_SIZE = 10
private const val CAR_CREATE_ROUTE = "pages/book/car/create/create"

/**
 * Only the type is set here; every other filter keeps the TipsQueryParams defaults.
 */
internal fun createDefaultTipsQueryParams(type: String): TipsQueryParams = TipsQueryParams(type = type)

fun createDefaultTipsInfo(): TipsInfo = TipsInfo()

/** The tips page drops every panel it kept for this page session. */
fun clearTipsCarsPanelSession(pageStateKey: String) {
    TipsCarsPanelStateStore.removeSession(pageStateKey)
}

/**
 * Panel type is part of the key, so the same bill in two panels gets two keys; for type "提醒事项" and
 * a billId printing as 42 the key is "提醒事项_42".
 */
internal fun tipsShakeKey(item: Bill, panelType: String): String = "${panelType}_${item.billId}"

/** First page of one tab's cars; its tips counts feed the tab's badge. */
suspend fun fetchTipsTabFirstPageData(currentBookId: Long, status: String, status2: String, type: String): TipsInfo =
    fetchTipsList(currentBookId, status, status2, createDefaultTipsQueryParams(type)).data

/**
 * Builds the request from the query params, posts it off the main thread and maps the reply into
 * TipsListResult; any code other than 200 throws, so callers must catch.
 */
suspend fun fetchTipsList(bookId: Long, status: String, status2: String, param: TipsQueryParams): TipsListResult {
    val request = mapOf(
        "userId" to getUserService().getRuntimeUserId(),
        "bookId" to bookId,
        "type" to param.type,
        "saleStatus" to status,
        "status2" to status2,
        "brand" to param.brand,
        "brandInfo" to mapOf(
            "brand" to param.brandInfo.brand,
            "carBrandId" to param.brandInfo.carBrandId,
            "series" to param.brandInfo.series,
            "carSeriesId" to param.brandInfo.carSeriesId
        ),
        "location" to param.location,
        "carport" to param.carport,
        "filter" to param.filter,
        "getcarPersons" to param.getcarPersons.map { mapOf("name" to it.name, "userId" to it.userId) },
        "positive" to param.positive,
        "search" to param.search,
        "currentPage" to param.pageIndex,
        "pageSize" to TIPS_PAGE_SIZE
    )
    // The post runs on the IO dispatcher so the composition's coroutine is not blocked while
    // waiting.
    val res = withContext(Dispatchers.IO) { getHttpManager().post<Map<String, Any?>>(TIPS_LIST_API, request) }
    // error throws IllegalStateException carrying the server message, or "加载失败" when there is
    // none.
    if (res.responseCode() != 200) error(res["message"].asString("加载失败"))
    // A missing data object becomes an empty map, so the bills and condition lists below come out
    // empty instead of failing.
    val body = res["data"].asMap().orEmpty()
    // Bills are read from "bills", and from "list" only when "bills" is absent.
    val bills = (body["bills"] ?: body["list"]).asMapList().map { toBill(it) }
    val condition = body["condition"].asMap().orEmpty()
    // Local helper that reads one string list out of the condition map.
    fun texts(key: String) = condition[key].asStringList()
    // Either signal ends paging: with page size 10, a reply of 7 bills is last even if the server
    // flag is false, while exactly 10 bills with no flag allows one more request.
    val isLastPage = condition["isLastPage"].asBoolean() || bills.size < TIPS_PAGE_SIZE
    // The tips counts sit in a nested "data" object; without it a default TipsInfo is returned.
    val tipsInfo = body["data"].asMap()?.toTipsInfo() ?: createDefaultTipsInfo()
    // When the server sends no total, the number of bills on this page stands in.
    return TipsListResult(
        bills = bills,
        condition = TipsCondition(
            filter = texts("filter"),
            positive = texts("positive"),
            brand = texts("brand"),
            location = texts("location"),
            carport = texts("carport"),
            getcarPerson = texts("getcarPerson"),
            salePerson = texts("salePerson"),
            isLastPage = isLastPage,
            nomoreInDate = condition["nomoreInDate"].asBoolean()
        ),
        data = tipsInfo,
        total = condition["total"].asInt(bills.size),
        pageNum = param.pageIndex,
        pageSize = TIPS_PAGE_SIZE,
        isLastPage = isLastPage,
        nomoreInDate = condition["nomoreInDate"].asBoolean()
    )
}

@Composable
internal fun TipsBillItem(item: Bill, bigPic: Boolean, memberRole: String, showChuruStatus: Boolean, isAllPlate: Boolean) {
    // On the 全部 plate a sold car still draws as sold.
    if (item.saleStatus == "已售") {
        // Sold cars use the sold row whatever the plate.
        SoldItem(bill = item, bigPic = bigPic, memberRole = memberRole, showChuruStatus = showChuruStatus)
    } else {
        // Unsold cars use the stock row, labelled "全部" on the all plate and "库存" otherwise.
        StockItem(item = item, status = if (isAllPlate) "全部" else "库存", bigPic = bigPic, memberRole = memberRole, showChuruStatus = showChuruStatus)
    }
}

/**
 * 提醒车辆列表：一个 Tab 的车辆，分页加载，可按状态、排序、品牌、车库、收车人筛选。
 */
@Composable
fun TipsCarsPanel(
    type: String,
    panelKey: String,
    pageStateKey: String,
    bookId: Long,
    status: String,
    status2: String,
    showStatusFilter: Boolean = true,
    active: Boolean = true,
    refreshKey: Long = 0L,
    filtersResetKey: Long = 0L,
    onStatusClick: () -> Unit = {},
    onTipsDataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("TipsCarsPanel") }
    // Joins six values with "|", e.g. "p|5|k|t|s|" for an empty status2; a change to any of them
    // gives a separate cached state, and every remember keyed on it starts over.
    val stateCacheKey = listOf(pageStateKey, bookId, panelKey, type, status, status2).joinToString("|")
    // The store is read once per key, so later changes to the store do not reach a live panel.
    val snapshot = remember(stateCacheKey) { TipsCarsPanelStateStore.get(stateCacheKey) }
    val state = remember(stateCacheKey) {
        // Without a snapshot the panel starts from defaults for this book and type, with loaded
        // false so the first active show fetches.
        mutableStateOf(snapshot?.state ?: TipsCarsPanelState(currentBookId = bookId, param = createDefaultTipsQueryParams(type)))
    }
    val listState = remember(stateCacheKey) {
        // Restores the scroll position saved on the last dispose of this key.
        LazyListState(snapshot?.firstVisibleItemIndex ?: 0, snapshot?.firstVisibleItemScrollOffset ?: 0)
    }
    // Restored from the snapshot so a returning panel does not mistake an already-seen
    // filtersResetKey for a new one; with no snapshot it starts at the current key, so the first
    // composition does not reset.
    val lastResetKey = remember(stateCacheKey) { mutableStateOf(snapshot?.lastResetKey ?: filtersResetKey.toString()) }
    // Not keyed, so the counter keeps rising across key changes and serials are never reused.
    val requestSerial = remember { mutableLongStateOf(0L) }
    // Subscriptions and launched coroutines outlive recompositions, so they call through this
    // holder to reach the latest callback.
    val currentOnTipsDataChange = rememberUpdatedState(onTipsDataChange)
    val dataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit = { currentOnTipsDataChange.value(it) }
    // Each subscription gets the same state holders and request serial as reload, so event-driven
    // filter changes and chip taps update the same state.
    val brand = remember(stateCacheKey) { BrandSubscription(state, panelKey, type, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, dataChange, logger) }
    val carport = remember(stateCacheKey) { CarportSubscription(state, panelKey, type, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, dataChange, logger) }
    val getcarPersons = remember(stateCacheKey) { GetcarPersonsSubscription(state, panelKey, type, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, dataChange, logger) }
    val sort = remember(stateCacheKey) { SortSubscription(type, state, panelKey, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, dataChange, logger) }

    // Binds this panel's values so callers pass only the new query params.
    fun reload(param: TipsQueryParams) =
        reloadTipsPanel(state, panelKey, type, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, dataChange, logger, param)

    // First show of the tab loads it; later shows keep what was loaded.
    LaunchedEffect(stateCacheKey, active) {
        // Inactive tabs wait, and a panel restored with loaded true keeps its list instead of
        // fetching again.
        if (!active || state.value.loaded) return@LaunchedEffect
        // Reads the picture mode and the book role before the first load; a blank role keeps the
        // one already in state.
        state.value = state.value.copy(bigPic = isBigPic(), memberRole = currentBookRole(state).ifBlank { state.value.memberRole })
        reload(state.value.param)
    }
    // A reload signal from the page loads the first page again with the same filters.
    LaunchedEffect(refreshKey) {
        // Zero is the initial value and loads nothing; each positive change reloads page 1 with
        // the current filters.
        if (refreshKey > 0L) reload(state.value.param)
    }
    // New filters from the page drop this panel's own filters.
    LaunchedEffect(filtersResetKey) {
        val resetKey = filtersResetKey.toString()
        // Keys are compared as strings, matching how lastResetKey is stored in the snapshot.
        if (lastResetKey.value != resetKey) {
            lastResetKey.value = resetKey
            reload(createDefaultTipsQueryParams(type))
        }
    }
    LaunchedEffect(listState) {
        // Emits the index of the last visible row whenever the layout changes; checkLoadMore
        // decides from it and the state whether its lambda fetches the next page.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { index ->
            checkLoadMore(index, listState, state.value) {
                loadTipsPage(state, status, status2, bookId, scope, requestSerial, dataChange, logger, reset = false)
            }
        }
    }
    DisposableEffect(stateCacheKey) {
        // Event names carry panelKey so each panel only hears selections meant for it.
        val brandEvent = "tips-brand-$panelKey"
        val getcarPersonsEvent = "tips-getcarPersons-$panelKey"
        val carportEvent = "tips-carport-$panelKey"
        val sortEvent = "tips-sort-$panelKey"
        val returnShake = EventUtil.on("minishop-returnShake") {
            // A new timestamp marks a return shake; rows compare it with consumedReturnShakeTick
            // to play it once.
            state.value = state.value.copy(itemReturnShakeTick = System.currentTimeMillis())
        }
        val disposable = TipsCarsPanelDisposable(
            brandEvent, EventUtil.on(brandEvent, brand),
            getcarPersonsEvent, EventUtil.on(getcarPersonsEvent, getcarPersons),
            carportEvent, EventUtil.on(carportEvent, carport),
            sortEvent, EventUtil.on(sortEvent, sort),
            returnShake
        ) {}
        onDispose {
            disposable.dispose()
            // Saving on dispose lets the same key come back with its list, filters, paging and
            // scroll position.
            TipsCarsPanelStateStore.put(
                stateCacheKey,
                TipsCarsPanelSnapshot(state.value, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, lastResetKey.value)
            )
        }
    }

    val current = state.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showStatusFilter) {
                // For the materials and reminder types the chip shows status2; for other types it
                // shows status.
                TipsFilterChip(if (type == "手续材料" || type == "提醒事项") status2 else status, onStatusClick)
            }
            TipsFilterChip("排序") { pickOption(current.condition.positive, sort) }
            TipsFilterChip("品牌") { pickOption(current.condition.brand, brand) }
            TipsFilterChip("车库") { pickOption(current.condition.carport, carport) }
            TipsFilterChip("收车人") {
                // The picked name becomes a one-person list identified only by name.
                pickOption(current.condition.getcarPerson) { name -> getcarPersons(listOf(PersonFilterRef(name = name.toString()))) }
            }
        }
        // Tags appear only while a filter is set; tapping one clears that filter and reloads page
        // 1.
        if (current.selectedList.isNotEmpty()) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
                current.selectedList.forEach { tag ->
                    Text(
                        text = tag.text,
                        modifier = Modifier.padding(end = 10.dp).clickable { reload(clearTag(current.param, tag.type)) },
                        color = colorResource(R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(12f).sp
                    )
                }
            }
        }
        // Weight gives the list all height left under the chip and tag rows.
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().weight(1f)) {
            items(
                count = current.billList.size,
                key = IndexedItemKey({ index, item: Bill -> "${item.billId}_$index" }, current.billList),
                contentType = IndexedItemContentType(current.billList)
            ) { index ->
                IndexedItemContent(
                    index = index,
                    items = current.billList,
                    panelType = type,
                    state = current,
                    onShakeRunning = { tick -> state.value = state.value.copy(consumedReturnShakeTick = tick) },
                    onShakeStart = { key -> if (state.value.pendingShakeKey == key) state.value = state.value.copy(pendingShakeKey = "") },
                    onItemClick = { bill ->
                        state.value = state.value.copy(pendingShakeKey = tipsShakeKey(bill, type))
                        onNavigate(CAR_CREATE_ROUTE, mapOf("billId" to bill.billId, "bookId" to bill.bookId, "bill" to bill, "goHome" to false))
                    },
                    showChuruStatus = true,
                    status = status,
                    lineColor = colorResource(R.color.color_DCDCDC)
                )
            }
            item {
                Text(
                    text = if (current.noMore || current.loaded && current.billList.isEmpty()) current.loadingText[1] else current.loadingText[0],
                    modifier = Modifier.fillMaxWidth().padding(vertical = 15.dp),
                    color = colorResource(R.color.color_999999),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
private fun TipsFilterChip(text: String, onClick: () -> Unit) {
    Box(modifier = Modifier.padding(start = 10.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text = text, color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(13f).sp)
    }
}

private fun pickOption(options: List<String>, onPicked: (Any?) -> Unit) {
    // With no options no sheet opens; a tap index outside the list is ignored.
    if (options.isEmpty()) return
    Uni.showActionSheet(itemList = options) { result -> options.getOrNull(result.tapIndex)?.let(onPicked) }
}

/**
 * Cleared filters go back to "全部" or an empty list; an unknown tag type leaves the params
 * unchanged.
 */
private fun clearTag(param: TipsQueryParams, type: String): TipsQueryParams = when (type) {
    "brand" -> param.copy(brand = "全部", brandInfo = TipsBrandInfo())
    "carport" -> param.copy(carport = "全部")
    "getcarPersons" -> param.copy(getcarPersons = emptyList())
    else -> param
}

private fun selectedTags(param: TipsQueryParams): List<TipsSelectedTagItem> = buildList {
    // Joins brand and series with a space, e.g. brand "A" and series "B" give "A B"; a blank brand
    // name falls back to param.brand.
    if (param.brand != "全部") add(TipsSelectedTagItem("brand", listOf(param.brandInfo.brand.ifBlank { param.brand }, param.brandInfo.series).filter { it.isNotBlank() }.joinToString(" ")))
    if (param.carport != "全部") add(TipsSelectedTagItem("carport", param.carport))
    // Several receivers are joined with "、".
    if (param.getcarPersons.isNotEmpty()) add(TipsSelectedTagItem("getcarPersons", param.getcarPersons.joinToString("、") { it.name }))
}

/**
 * Fetches one page: reset asks for page 1, otherwise the page after the current one; the result
 * replaces or extends the list.
 */
private fun loadTipsPage(
    state: MutableState<TipsCarsPanelState>,
    status: String,
    status2: String,
    bookId: Long,
    scope: CoroutineScope,
    requestSerial: MutableLongState,
    onTipsDataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit,
    logger: Logger,
    reset: Boolean
) {
    val current = state.value
    // With pageIndex 2, loading more asks for page 3 and a reset asks for page 1.
    val param = current.param.copy(pageIndex = if (reset) 1 else current.param.pageIndex + 1)
    // A newer request makes the answer of an older one stale.
    val serial = requestSerial.longValue + 1
    // Each call takes a new serial; any later call makes this one's answer stale.
    requestSerial.longValue = serial
    // When loading more, the stored param keeps the old page index until success, so a failed page
    // is asked for again next time.
    state.value = current.copy(isLoading = reset, loadingMore = !reset, param = if (reset) param else current.param)
    scope.launch {
        val result = runCatching { fetchTipsList(bookId, status, status2, param) }
            .onFailure { logger.warn("[TipsCarsPanel] load failed", it.message) }
            .getOrNull()
        // A stale answer, successful or not, is dropped without touching the state.
        if (requestSerial.longValue != serial) return@launch
        if (result == null) {
            // Failure only clears the loading flags; the list and page index stay as they were.
            state.value = state.value.copy(isLoading = false, loadingMore = false)
            Uni.showFailToast("加载失败")
            return@launch
        }
        state.value = state.value.copy(
            billList = if (reset) result.bills else state.value.billList + result.bills,
            param = param,
            selectedList = selectedTags(param),
            condition = result.condition,
            pageNum = param.pageIndex,
            noMore = result.isLastPage,
            isLoading = false,
            loadingMore = false,
            loaded = true
        )
        // Only page-1 loads report tips counts, tagged with this panel's status.
        if (reset) onTipsDataChange(TipsCarsPanelTipsDataChangePayload(status, result.data))
    }
}

private fun reloadTipsPanel(
    state: MutableState<TipsCarsPanelState>,
    panelKey: String,
    type: String,
    status: String,
    status2: String,
    bookId: Long,
    stateCacheKey: String,
    listState: LazyListState,
    lastResetKey: MutableState<String>,
    scope: CoroutineScope,
    requestSerial: MutableLongState,
    onTipsDataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit,
    logger: Logger,
    param: TipsQueryParams
) {
    // The panel type is forced into the params, so callers cannot change which tab is queried.
    state.value = state.value.copy(param = param.copy(type = type))
    // Scrolling runs in its own coroutine and does not delay the fetch.
    scope.launch { listState.scrollToItem(0) }
    // The params were stored above, so the page-1 request uses the new filters.
    loadTipsPage(state, status, status2, bookId, scope, requestSerial, onTipsDataChange, logger, reset = true)
}

internal fun onBrandSelected(
    state: MutableState<TipsCarsPanelState>, panelKey: String, type: String, status: String, status2: String, bookId: Long,
    stateCacheKey: String, listState: LazyListState, lastResetKey: MutableState<String>, scope: CoroutineScope,
    requestSerial: MutableLongState, onTipsDataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit, logger: Logger, value: Any?
) {
    // A brand picker answers a map of brand and series; an option sheet answers the brand name.
    val map = value as? Map<*, *>
    val info = if (map != null) {
        TipsBrandInfo(map["brand"]?.toString().orEmpty(), map["carBrandId"]?.toString().orEmpty(), map["series"]?.toString().orEmpty(), map["carSeriesId"]?.toString().orEmpty())
    } else {
        TipsBrandInfo(brand = value?.toString().orEmpty())
    }
    // A blank brand is stored as "全部", which means no brand filter and no brand tag.
    val param = state.value.param.copy(brand = info.brand.ifBlank { "全部" }, brandInfo = info)
    reloadTipsPanel(state, panelKey, type, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, onTipsDataChange, logger, param)
}

internal fun onCarportSelected(
    state: MutableState<TipsCarsPanelState>, panelKey: String, type: String, status: String, status2: String, bookId: Long,
    stateCacheKey: String, listState: LazyListState, lastResetKey: MutableState<String>, scope: CoroutineScope,
    requestSerial: MutableLongState, onTipsDataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit, logger: Logger, value: Any?
) {
    // Takes the map's "name" when a map arrives, otherwise the value's text; blank becomes "全部".
    val carport = ((value as? Map<*, *>)?.get("name") ?: value)?.toString().orEmpty().ifBlank { "全部" }
    reloadTipsPanel(state, panelKey, type, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, onTipsDataChange, logger, state.value.param.copy(carport = carport))
}

internal fun onGetcarPersonsSelected(
    state: MutableState<TipsCarsPanelState>, panelKey: String, type: String, status: String, status2: String, bookId: Long,
    stateCacheKey: String, listState: LazyListState, lastResetKey: MutableState<String>, scope: CoroutineScope,
    requestSerial: MutableLongState, onTipsDataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit, logger: Logger, value: Any?
) {
    // A non-list value gives an empty list and so clears the filter; entries of other types are
    // dropped, and a non-numeric userId becomes 0.
    val persons = (value as? List<*>).orEmpty().mapNotNull { person ->
        when (person) {
            is PersonFilterRef -> person
            is Map<*, *> -> PersonFilterRef(name = person["name"]?.toString().orEmpty(), userId = (person["userId"] as? Number)?.toLong() ?: 0L)
            else -> null
        }
    }
    reloadTipsPanel(state, panelKey, type, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, onTipsDataChange, logger, state.value.param.copy(getcarPersons = persons))
}

internal fun onSortSelected(
    type: String, state: MutableState<TipsCarsPanelState>, panelKey: String, status: String, status2: String, bookId: Long,
    stateCacheKey: String, listState: LazyListState, lastResetKey: MutableState<String>, scope: CoroutineScope,
    requestSerial: MutableLongState, onTipsDataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit, logger: Logger, value: Any?
) {
    // A blank or null sort value returns before any reload.
    val positive = value?.toString().orEmpty().ifBlank { return }
    reloadTipsPanel(state, panelKey, type, status, status2, bookId, stateCacheKey, listState, lastResetKey, scope, requestSerial, onTipsDataChange, logger, state.value.param.copy(positive = positive))
}
