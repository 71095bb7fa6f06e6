/*
 * Shows a book's uncleared bills in two tabs, payable (type 0) and receivable (type 1), each with
 * its own MutableState<UnclearedTabState> and its own list scroll state. loadTab is the only fetch
 * path: the resume observer, tab taps, pull-to-refresh and the scroll-end check all call it. It
 * sets a busy flag, posts the tab's filters and page number, replaces or appends rows, then clears
 * the flags. Each resume first re-checks the uncleared permission; without it the page stops below
 * the tab header and shows a notice. Row taps and the clear-all link only hand a route and
 * parameters to onNavigate.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val API_GET_UNCLEARED = "book/uncleared/get/bills"
private const val ROUTE_SETTING = "pages/book/uncleared/setting/setting"
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
/**
 * Used three ways: as the request's pageSize, as the divisor that turns the loaded row count into
 * the next page number, and as the threshold below which a page counts as the last.
 */
private const val PAGE_SIZE = 20

/**
 * 未结清账单：未付款、未收款两栏按页列出账本未结清的账单（车辆的成本、收入），下拉刷新、上拉加载；点开其车辆页，"全部结清"去结清设置。
 * 没有未结清权限的成员看不到账单。
 */
@Composable
fun BookUnclearedUnclearedPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BookUncleared") }
    val scope = rememberCoroutineScope()
    // A missing or non-positive bookId param falls back to the service's current book, so the page
    // also works when opened without params.
    val bookId = remember { params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId() }
    // List index doubles as the tab index: index 0 is type 0, shown under 未付款, and index 1 is type
    // 1, shown under 未收款.
    val tabs = remember { listOf(mutableStateOf(UnclearedTabState(0, "未结清")), mutableStateOf(UnclearedTabState(1, "未结清"))) }
    val currentTabIndex = remember { mutableIntStateOf(0) }
    val hasPermission = remember { mutableStateOf(true) }
    // Each tab keeps its own scroll position, because the LazyColumn below is handed the state
    // that matches the current index.
    val listStates = listOf(rememberLazyListState(), rememberLazyListState())
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loads when the page shows and again when it comes back (bills cleared or changed meanwhile).
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                // Permission is read again on every resume, so a revoked permission hides the list
                // on the next return to the page.
                hasPermission.value = bookPermissionService.getUnclearedAuth(bookId)
                if (hasPermission.value) loadTab(logger, bookId, tabs[currentTabIndex.intValue], false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val tabState = tabs[currentTabIndex.intValue]
    val listState = listStates[currentTabIndex.intValue]
    // Keyed on the tab index, so switching tabs cancels the old collector and watches the other
    // list's scroll.
    LaunchedEffect(listState, currentTabIndex.intValue) {
        val state = tabs[currentTabIndex.intValue]
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { last ->
            // Before the first page the list holds only its footer: loading more then would load page 1 again.
            if (state.value.loaded) TabLoadMoreCheck(listState, state.value) { scope.launch { loadTab(logger, bookId, state, true) } }(last)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "未结清账单", onBackClick = onBack)
        Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            listOf("未付款", "未收款").forEachIndexed { index, name ->
                val active = index == currentTabIndex.intValue
                Text(
                    text = name,
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            currentTabIndex.intValue = index
                            // A tab loads only on its first visit; after that it keeps its rows
                            // until the next resume or a pull-to-refresh.
                            if (!tabs[index].value.loaded && hasPermission.value) scope.launch { loadTab(logger, bookId, tabs[index], false) }
                        }
                        .padding(vertical = 10.dp),
                    color = colorResource(if (active) R.color.color_C40000 else R.color.color_606060),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
        }
        if (!hasPermission.value) {
            Text(
                text = "暂无查看未结清账单的权限",
                modifier = Modifier.fillMaxWidth().padding(top = 120.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center
            )
            // Leaves the Column early, so neither the summary row nor the list is composed for a
            // member without permission.
            return@Column
        }
        val tab = tabState.value
        val summary = tab.summary
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Example: type 0 with total 3, allAmount 5000.0 and allPaid 3200.0 reads 共3笔 应付
            // 5000.0 已付 3200.0.
            Text(
                text = "共${tab.condition.total}笔  应${if (tab.type == 0) "付" else "收"} ${summary.allAmount}  已${if (tab.type == 0) "付" else "收"} ${summary.allPaid}",
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp
            )
            // The clear-all link is hidden while the tab has no rows, so the setting page never
            // opens with an empty selection.
            if (tab.list.isNotEmpty()) {
                Text(
                    text = "全部结清",
                    modifier = Modifier.clickable { onNavigate(ROUTE_SETTING, tab.toSettingParams()) }.padding(start = 10.dp),
                    color = colorResource(R.color.color_C40000),
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        }
        // refresh = true sets refreshing instead of loading, so the Refresher's own indicator
        // shows while the rows stay on screen.
        Refresher(tab.refreshing, { scope.launch { loadTab(logger, bookId, tabState, false, refresh = true) } }, modifier = Modifier.weight(1f).fillMaxWidth()) {
            UnclearedList(tab, listState) { item ->
                onNavigate(ROUTE_CAR_CREATE, mapOf("title" to "修改车辆", "billId" to item.billId, "bill" to mapOf("billId" to item.billId, "bookId" to bookId), "goHome" to false))
            }
        }
    }
}

@Composable
private fun UnclearedList(tab: UnclearedTabState, listState: LazyListState, onItemClick: (UnclearedListItem) -> Unit) {
    val items = tab.list
    val itemContent = ItemContentLambda(
        items, colorResource(R.color.color_FFFFFF), tab, colorResource(R.color.color_000000), colorResource(R.color.color_8B8B8B),
        colorResource(R.color.color_279F45), colorResource(R.color.color_C40000), "", onItemClick, colorResource(R.color.color_DCDCDC)
    )
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        // Keys come from item.id, so ids must not repeat within the list; loadTab drops rows whose
        // id is already present when it appends.
        items(count = items.size, key = ItemKeyLambda({ _, item -> item.id }, items), contentType = ItemContentTypeLambda(items)) { index ->
            itemContent(this, index)
        }
        // No key: a keyed footer would hold the scroll position when the rows arrive above it.
        item {
            Text(
                text = when {
                    tab.loading && items.isEmpty() -> "加载中..."
                    items.isEmpty() -> "暂无未结清账单"
                    tab.loadingMore -> "正在拼命拉取..."
                    tab.noMore -> "-- 没有更多了 --"
                    else -> "上拉加载更多"
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = if (items.isEmpty()) 120.dp else 14.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
internal fun UnclearedBillCard(
    type: Int,
    item: UnclearedListItem,
    textColor: Color,
    secondaryTextColor: Color,
    amountColor: Color,
    isNavigationPressed: Boolean,
    onItemClickAction: () -> Unit,
) {
    // The background turns grey while isNavigationPressed is true and is white otherwise.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(if (isNavigationPressed) R.color.color_F0F0F0 else R.color.color_FFFFFF))
            .clickable(onClick = onItemClickAction)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = item.itemName, color = textColor, fontSize = displayService.getFontSize(15f).sp)
            // Blank parts are dropped, so a row with an empty carSystem shows only 总额 1200.0; the
            // total part always has text and is always kept.
            Text(
                text = listOf(item.carSystem, "总额 ${item.allMoney}").filter { it.isNotBlank() }.joinToString("  "),
                modifier = Modifier.padding(top = 4.dp),
                color = secondaryTextColor,
                fontSize = displayService.getFontSize(13f).sp
            )
        }
        Text(text = "${if (type == 0) "未付" else "未收"} ${item.unpaid}", color = amountColor, fontSize = displayService.getFontSize(15f).sp)
    }
}

/**
 * Example: type 1 and id 42 give uncleared_1_42, so the same id in the two tabs yields different
 * keys.
 */
internal fun UnclearedListItem.navigationPressedKey(type: Int): String = "uncleared_${type}_$id"

/**
 * Passes the tab's current filters through to the setting page, with the amount still open.
 * Example: allAmount 5000.0 and allPaid 3200.0 give 1800.0.
 */
private fun UnclearedTabState.toSettingParams(): Map<String, Any?> = mapOf(
    "type" to type,
    "total" to condition.total,
    "amount" to summary.allAmount - summary.allPaid,
    "status" to status,
    "item" to item,
    "person" to person.toPayload(),
    "startDate" to startDate,
    "endDate" to endDate
)

/** First page (or the next with more) of one tab, with the tab's filters. */
private suspend fun loadTab(logger: Logger, bookId: Long, state: MutableState<UnclearedTabState>, more: Boolean, refresh: Boolean = false) {
    // This snapshot, taken before the busy flag is set, supplies the filters, the page number and
    // the list to merge against.
    val tab = state.value
    state.value = when {
        more -> tab.copy(loadingMore = true)
        refresh -> tab.copy(refreshing = true)
        else -> tab.copy(loading = true)
    }
    // Example: 40 loaded rows ask for page 3. After a short page of 45 rows, 45 / 20 + 1 also
    // gives 3, so that page is fetched again and its overlap is filtered out below.
    val page = if (more) tab.list.size / PAGE_SIZE + 1 else 1
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_GET_UNCLEARED,
                mapOf(
                    "userId" to userService.user.userId, "bookId" to bookId, "type" to tab.type, "status" to tab.status, "item" to tab.item,
                    "person" to tab.person.userId, "startDate" to tab.startDate, "endDate" to tab.endDate, "pageIndex" to page, "pageSize" to PAGE_SIZE
                )
            )
        }
        // On a non-200 code the rows stay as they were; the server's msg is shown, or 加载失败 when it
        // is blank.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response["msg"].asString().ifBlank { "加载失败" })
        } else {
            // A missing data object counts as an empty page: no rows, noMore true, and a total of
            // the current list size.
            val data = response["data"].asMap().orEmpty()
            val rows = data["list"].asMapList().map { it.toUnclearedListItem() }
            // When loading more, new rows are appended only if their id is not already listed; a
            // first load, a refresh or a resume replaces the whole list.
            val list = if (more) tab.list + rows.filter { row -> tab.list.none { it.id == row.id } } else rows
            // Copies the latest state rather than the snapshot, so the busy flag set above stays
            // until the reset at the end.
            state.value = state.value.copy(
                list = list,
                loaded = true,
                noMore = rows.size < PAGE_SIZE,
                condition = UnclearedCondition(rows.size < PAGE_SIZE, data["total"].asString().toIntOrNull() ?: list.size),
                summary = if (more) tab.summary else UnclearedSummary(data["allAmount"].toAmount() ?: list.sumOf { it.allMoney }, data["allPaid"].toAmount() ?: list.sumOf { it.money })
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled load, such as when the page leaves composition, is not
        // reported as a network error.
        throw e
    } catch (e: Throwable) {
        // Any other failure keeps the current rows, logs the message and shows a generic network
        // toast.
        logger.error("[BookUncleared] loadTab error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
    // Runs after both a success and a handled failure, so every busy flag is cleared whichever of
    // them was set.
    state.value = state.value.copy(loading = false, refreshing = false, loadingMore = false)
}

/**
 * Parses through the string form, so numeric and textual values both work. Example: "12.5" gives
 * 12.5, and blank or non-numeric text gives null.
 */
private fun Any?.toAmount(): Double? = asString().toDoubleOrNull()

/**
 * When billId is absent, the row id is passed to asLong as the fallback; amounts that are missing
 * or unparsable become 0.0.
 */
private fun Map<String, Any?>.toUnclearedListItem(): UnclearedListItem = UnclearedListItem(
    id = this["id"].asLong(),
    billId = this["billId"].asLong(this["id"].asLong()),
    itemName = this["itemName"].asString(),
    unpaid = this["unpaid"].toAmount() ?: 0.0,
    allMoney = this["allMoney"].toAmount() ?: 0.0,
    money = this["money"].toAmount() ?: 0.0,
    carSystem = this["carSystem"].asString(),
    img = this["img"].asString()
)
