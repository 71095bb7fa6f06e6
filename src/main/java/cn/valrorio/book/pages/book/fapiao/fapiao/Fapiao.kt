/*
 * Shows the book's invoices as a list grouped by month, with type tabs, totals, pull to refresh
 * and paging. FapiaoPageState holds every piece of page state as MutableState, so the composable,
 * the event listeners and the scroll collector all share it. loadPage is the one loader: it
 * requests page 1 for a dialog load or a refresh and the next page for More, and it drops a result
 * if the filter changed while the request was running. At startup the book's roles and the
 * permissions are fetched before the first load. Listeners for events from other pages change the
 * filter and reload, and the last visible list index is fed to FapiaoLoadMoreCollector.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoBillItemInfo
import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoListItemInfo
import cn.valrorio.book.pages.book.fapiao.fapiao.statistics.FapiaoStatisticsData
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val API_GET_FAPIAO = "book/fapiao/getFapiao"
private const val ROUTE_DETAILS = "pages/book/fapiao/details/details"
/**
 * The page size also decides the last page: a response with fewer rows than this marks isLastPage.
 */
private const val PAGE_SIZE = 20

private val logger = Logger("BookFapiao")

// The invoice kinds by their type code (the row badge names them alike).
private val fapiaoTypes = listOf("全部" to -1, "收购" to 0, "销售" to 1, "增值税" to 2)

/**
 * 发票：账本开出的发票按月列出，可按类型筛选、下拉刷新、上拉加载；点开发票详情。人员、品牌、筛选页经事件改条件后重新加载。
 */
@Composable
fun BookFapiaoFapiaoFapiaoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The book id comes from params when it is positive and from bookService otherwise. The three
    // false flags are loading, loadingMore and refreshing, in that order.
    val state = remember {
        FapiaoPageState(
            mutableStateOf(FapiaoBookInfo(bookId = params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId())),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(FilterParam()), mutableStateOf(FapiaoPageInfo()), mutableStateOf(FapiaoPermission()),
            mutableStateOf(FapiaoStatisticsData()), mutableStateOf(emptyList())
        )
    }
    // derivedStateOf regroups the rows only when the list changes, not on every recomposition.
    val monthRows = remember { derivedStateOf { toMonthRows(state.list.value) } }

    LaunchedEffect(Unit) {
        // Roles are set before the permission fetch because that fetch receives the updated book.
        // A missing entity gives an empty bookRole and managerRole false, and the first load waits
        // for both steps.
        val entity = fetchCurrentBook()
        state.book.value = state.book.value.copy(bookRole = entity?.bookRole.orEmpty(), managerRole = (entity?.managerRole ?: 0) > 0)
        state.permission.value = fetchNextBookPermission(state.book.value)
        state.reloadFapiaoPage()
    }
    DisposableEffect(Unit) {
        // Each listener replaces the filter with its change applied and then starts a reload in
        // the page's coroutine scope.
        fun on(event: String, change: (FilterParam, Any?) -> FilterParam) = EventUtil.on(event) { payload ->
            state.param.value = change(state.param.value, payload)
            scope.launch { state.reloadFapiaoPage() }
        }
        FapiaoReloadDisposable(
            on("fapiao.reload") { param, _ -> param },
            on("fapiao.persons") { param, payload -> param.copy(persons = (payload as? List<*>)?.filterNotNull().orEmpty()) },
            on("fapiao.brand") { param, payload ->
                val brand = payload.asMap().orEmpty()
                val info = FapiaoBrandInfo(brand["brand"].asString(), brand["carBrandId"].asString(), brand["series"].asString(), brand["carSeriesId"].asString())
                // The label prefers the series, then the brand, then 全部; for example, brand "X"
                // with a blank series gives "X".
                param.copy(brand = info.series.ifBlank { info.brand }.ifBlank { "全部" }, brandInfo = info)
            },
            on("fapiao.filter") { param, payload -> param.copy(filters = (payload as? List<*>)?.filterNotNull().orEmpty()) }
        )
    }
    LaunchedEffect(listState) {
        // This emits the index of the last visible item, including the footer, or 0 when nothing
        // is laid out yet. The collector gets all the shared states it needs to decide whether to
        // load more.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect(
            FapiaoLoadMoreCollector(monthRows, state.pageInfo, state.loading, state.loadingMore, state.book, state.refreshing, state.param, state.permission, state.stats, state.list)
        )
    }

    // The details page receives the book id both on its own and inside the row's route map.
    val onItem: (FapiaoListItemInfo) -> Unit = { item ->
        onNavigate(ROUTE_DETAILS, mapOf("bookId" to state.book.value.bookId, "fapiao" to item.toRouteMap(state.book.value.bookId)))
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "发票", onBackClick = onBack)
        val permission = state.permission.value
        // 全部, with code -1, is always shown; each other tab shows only when its matching
        // permission flag is true.
        val allowed = fapiaoTypes.filter { (_, code) -> code < 0 || (code == 0 && permission.getSg) || (code == 1 && permission.getXs) || (code == 2 && permission.getZzs) }
        Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            allowed.forEach { (name, _) ->
                val active = state.param.value.type == name
                Text(
                    text = name,
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            state.param.value = state.param.value.copy(type = name)
                            scope.launch {
                                // The list goes back to the top before the first page of the new
                                // type is loaded.
                                listState.scrollToItem(0)
                                state.reloadFapiaoPage()
                            }
                        }
                        .padding(vertical = 10.dp),
                    color = colorResource(if (active) R.color.color_C40000 else R.color.color_606060),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
        }
        val stats = state.stats.value
        // The totals come from the stats of the last first-page load, since More loads leave them
        // unchanged.
        Text(
            text = "共${stats.all}张  收购${stats.sg}张 ¥${stats.sgTotal}  销售${stats.xs}张 ¥${stats.xsTotal}  增值税${stats.zzs}张 ¥${stats.zzsTotal}",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp),
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(12f).sp
        )
        Refresher(state.refreshing.value, { scope.launch { state.refreshFapiaoPage() } }, modifier = Modifier.weight(1f).fillMaxWidth()) {
            val rows = monthRows.value
            val content = FapiaoItemContent(rows, onItem)
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Month headers are keyed by strings such as "month-…" and items by their numeric
                // id, so a header key can never clash with an item key.
                items(
                    count = rows.size,
                    key = ItemKeyLookup({ _, row -> if (row.kind == MonthRowKind.Month) "month-${row.month}" else row.item.id }, rows),
                    contentType = NullItemType(rows)
                ) { index -> with(content) { invoke(index) } }
                // No key: a keyed footer would hold the scroll position when the rows arrive above it.
                item {
                    Text(
                        text = when {
                            // The first matching case wins, so an empty list shows the loading
                            // text while a load runs and the empty text otherwise.
                            state.loading.value && rows.isEmpty() -> "加载中..."
                            rows.isEmpty() -> "暂无发票"
                            state.loadingMore.value -> "正在拼命拉取..."
                            state.pageInfo.value.isLastPage -> "-- 没有更多了 --"
                            else -> "上拉加载更多"
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = if (rows.isEmpty()) 120.dp else 14.dp),
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

@Composable
internal fun MonthHeader(month: String) {
    Text(
        text = month,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp),
        color = colorResource(R.color.color_606060),
        fontSize = displayService.getFontSize(13f).sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The page's loading states; Dialog loads the first page under the loading prompt, Refresh under
 * the pull header, More the next page.
 */
internal class FapiaoPageState(
    val book: MutableState<FapiaoBookInfo>,
    val loading: MutableState<Boolean>,
    val loadingMore: MutableState<Boolean>,
    val refreshing: MutableState<Boolean>,
    val param: MutableState<FilterParam>,
    val pageInfo: MutableState<FapiaoPageInfo>,
    val permission: MutableState<FapiaoPermission>,
    val stats: MutableState<FapiaoStatisticsData>,
    val list: MutableState<List<FapiaoListItemInfo>>,
) {
    /**
     * Each mode raises only its own flag, and only Dialog shows and hides the loading prompt.
     */
    suspend fun loadPage(mode: FapiaoLoadMode) {
        when (mode) {
            FapiaoLoadMode.Dialog -> {
                loading.value = true
                Uni.showLoading("加载中...")
            }
            FapiaoLoadMode.Refresh -> refreshing.value = true
            FapiaoLoadMode.More -> loadingMore.value = true
        }
        // More requests the stored pageIndex plus one, so after pages 1 and 2 it asks for 3; the
        // other modes restart at 1.
        val page = if (mode == FapiaoLoadMode.More) param.value.pageIndex + 1 else 1
        // This snapshot of the filter is what the result is checked against once the request
        // returns.
        val requested = param.value
        val result = fetchFapiaoPage(book.value, requested.copy(pageIndex = page))
        if (mode == FapiaoLoadMode.Dialog) Uni.hideLoading()
        // Everything except pageIndex is compared with the snapshot, so a load that only moved the
        // page on does not count as a change. A changed type, person, brand or filter drops this
        // result.
        if (param.value.copy(pageIndex = requested.pageIndex) != requested) {
            // The filter changed while this page was loading; the newer load fills the list.
        } else if (result.message.isBlank()) {
            // pageIndex only moves forward on success, so a failed More asks for the same page
            // again next time.
            param.value = param.value.copy(pageIndex = page)
            // More appends only the rows whose id is not already in the list, which keeps the
            // LazyColumn keys unique. For example, ids 1 to 20 shown and a reply with ids 20 to 39
            // adds 19 rows.
            list.value = if (mode == FapiaoLoadMode.More) list.value + result.list.filter { row -> list.value.none { it.id == row.id } } else result.list
            pageInfo.value = result.pageInfo
            // The stats are replaced only by a first-page load.
            if (mode != FapiaoLoadMode.More) stats.value = result.stats
        } else {
            Uni.showFailToast(result.message)
        }
        // All three flags are cleared whatever the mode or the outcome, including a dropped
        // result.
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
    }
}

private suspend fun fetchFapiaoPage(book: FapiaoBookInfo, param: FilterParam): FapiaoLoadResult {
    return try {
        // type is sent as the numeric code of the tab name, and an unknown name sends -1, the code
        // of 全部.
        val request = param.toMap() + mapOf(
            "userId" to userService.user.userId,
            "bookId" to book.bookId,
            "type" to (fapiaoTypes.firstOrNull { it.first == param.type }?.second ?: -1),
            "pageSize" to PAGE_SIZE
        )
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(API_GET_FAPIAO, request) }
        // A non-200 reply becomes a result with a message, and a blank msg is replaced with the
        // generic load failure text.
        if (response.responseCode() != 200) return FapiaoLoadResult(message = response["msg"].asString().ifBlank { "加载失败" })
        val data = response["data"]
        // As with the company list, the rows may sit under data.list or be data itself.
        val rows = (data.asMap()?.get("list") ?: data).asMapList().map { it.toFapiaoListItemInfo() }
        val stats = data.asMap()?.get("statistics").asMap().orEmpty()
        FapiaoLoadResult(
            list = rows,
            pageInfo = FapiaoPageInfo(isLastPage = rows.size < PAGE_SIZE),
            stats = FapiaoStatisticsData(
                stats["sg"].asInt(), stats["xs"].asInt(), stats["zzs"].asInt(), stats["all"].asInt(data.asMap()?.get("total").asInt(rows.size)),
                stats["sgTotal"].asString().toDoubleOrNull() ?: 0.0, stats["xsTotal"].asString().toDoubleOrNull() ?: 0.0,
                stats["zzsTotal"].asString().toDoubleOrNull() ?: 0.0, stats["pTotal"].asString().toDoubleOrNull() ?: 0.0
            )
        )
    } catch (e: Throwable) {
        logger.error("[BookFapiao] fetchFapiaoPage error", e.message ?: "")
        // Any exception becomes the network message, and a non-blank message is what tells
        // loadPage the load failed.
        FapiaoLoadResult(message = "网络异常，请稍后再试")
    }
}

/**
 * Each permission is read with true as its default.
 */
internal fun toFapiaoPermission(map: Map<String, Any?>): FapiaoPermission = FapiaoPermission(
    getSg = map["getSg"].asBoolean(true),
    getXs = map["getXs"].asBoolean(true),
    getZzs = map["getZzs"].asBoolean(true),
    getOw = map["getOw"].asBoolean(true)
)

/** Rows by month of issue (newest first as the server sends them), each month under its header. */
private fun toMonthRows(list: List<FapiaoListItemInfo>): List<MonthRow> =
    list.groupBy { it.makeTime.take(7).ifBlank { "未开具" } }.flatMap { (month, items) ->
        listOf(MonthRow(MonthRowKind.Month, month)) + items.map { MonthRow(MonthRowKind.Item, month, it) }
    }

/**
 * The bill fields come from the nested bill map, and the bill id defaults to the row's own billId.
 */
private fun Map<String, Any?>.toFapiaoListItemInfo(): FapiaoListItemInfo {
    val bill = this["bill"].asMap().orEmpty()
    return FapiaoListItemInfo(
        id = this["id"].asLong(),
        type = this["type"].asInt(),
        iNo = this["iNo"].asString(),
        amount = this["amount"].asString().toDoubleOrNull() ?: 0.0,
        makeTime = this["makeTime"].asString(),
        controlCode = this["controlCode"].asString(),
        originalId = this["originalId"].asLong(),
        isInvalid = this["isInvalid"].asBoolean(),
        redId = this["redId"].asLong(),
        bName = this["bName"].asString(),
        bill = FapiaoBillItemInfo(
            billId = bill["billId"].asLong(this["billId"].asLong()),
            firstImg = bill["firstImg"].asString(),
            carVideo = bill["carVideo"].asString(),
            carSystem = bill["carSystem"].asString(),
            date = bill["date"].asString()
        )
    )
}

/**
 * These are the fields the details page receives for one invoice row, along with the bill id and
 * the book id.
 */
private fun FapiaoListItemInfo.toRouteMap(bookId: Long): Map<String, Any?> = mapOf(
    "id" to id, "type" to type, "iNo" to iNo, "amount" to amount, "makeTime" to makeTime, "controlCode" to controlCode,
    "originalId" to originalId, "isInvalid" to isInvalid, "redId" to redId, "bName" to bName, "billId" to bill.billId, "bookId" to bookId
)
