/*
 * Drives the shenpi approval list: two status tabs over one paged LazyColumn whose rows, paging
 * condition, totals and page parameters live in remembered MutableStates. Loads go through the
 * local load function, which calls requestShenpiList and writes the parsed page back into that
 * state. The first-composition effect, the near-end scroll watcher, the shenpi-waiting.refresh
 * event and tab clicks all call it. The callback handed to the parent writes a file-level snapshot
 * that the next composition reads once, so the list returns with its rows and scroll position;
 * resetShenpiListPageState discards it.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.Item
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.toItemShenpiItemData
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SHENPI_LIST_API = "bill/shenpi/getList?"
/**
 * Requested per page and compared with the row count, so any shorter reply marks the last page.
 */
private const val PAGE_SIZE = 20
/**
 * The first label is the status whose total is passed to onWaitingCountChange.
 */
private val SHENPI_CHECK_TABS = listOf("待审批", "已审批")

// Kept while the approvals page opens a child page, so the list comes back as it was left.
private var shenpiListReturnSnapshot: ShenpiListReturnSnapshot? = null

/**
 * 审批首页离开时清空列表缓存。
 */
fun resetShenpiListPageState() {
    shenpiListReturnSnapshot = null
}

/**
 * 报销审批列表：按待审批 / 已审批分页加载，待审批总数回报给首页。
 */
@Composable
fun List(
    modifier: Modifier = Modifier,
    isManager: Boolean = false,
    onWaitingCountChange: (Int) -> Unit = {},
    onShenpiCheckTabChange: (String) -> Unit = {},
    onRegisterShenpiListReturnState: ((() -> Unit)?) -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Captured once; clearing the global in the first effect leaves this copy intact.
    val restored = remember { shenpiListReturnSnapshot }
    val listState = rememberLazyListState(restored?.listIndex ?: 0, restored?.listOffset ?: 0)
    val param = remember { mutableStateOf(restored?.param ?: ShenpiListParam()) }
    val list = remember { mutableStateOf(restored?.list ?: emptyList()) }
    val data = remember { mutableStateOf(restored?.data ?: ShenpiListData()) }
    val condition = remember { mutableStateOf(restored?.condition ?: ShenpiListCondition()) }
    // True while a load is pending; next-page requests are skipped during it.
    val loading = remember { mutableStateOf(false) }
    // Each load takes a version here, and a response whose version is no longer current is
    // dropped.
    val requestGate = remember { ShenpiRequestGate() }
    // The long-lived event subscription captured the first load, so these holders let it read the
    // latest manager flag and count callback.
    val managerMode = rememberUpdatedState(isManager)
    val currentOnCount = rememberUpdatedState(onWaitingCountChange)

    // With reset the request is page 1 and the rows are replaced; otherwise it is one past the
    // current page and the rows are appended.
    fun load(reset: Boolean) {
        if (!reset && (loading.value || condition.value.isLastPage)) return
        val next = param.value.copy(pageIndex = if (reset) 1 else param.value.pageIndex + 1)
        val version = requestGate.next()
        loading.value = true
        scope.launch {
            // Cancellation passes through; any other failure becomes null and a toast.
            val page = runCatching { requestShenpiList(managerMode.value, next) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            // A stale result returns without clearing loading, which the newer load clears.
            if (!requestGate.isCurrent(version)) return@launch
            loading.value = false
            if (page == null) {
                Uni.showFailToast("加载失败")
                return@launch
            }
            // param changes only on success, so after a failed page the next attempt asks for the
            // same page again.
            param.value = next
            list.value = if (reset) page.first else list.value + page.first
            condition.value = page.second
            data.value = page.third
            // The approved tab never reports its total.
            if (next.status == "待审批") currentOnCount.value(page.second.total)
        }
    }

    // Reports the starting tab; with no snapshot it always loads page 1.
    LaunchedEffect(Unit) {
        onShenpiCheckTabChange(param.value.status)
        // A restored list is shown as it was; a pending refresh fired while away still reloads it.
        if (restored == null || EventUtil.consumeSticky("shenpi-waiting.refresh") != null) load(reset = true)
        shenpiListReturnSnapshot = null
    }
    LaunchedEffect(listState) {
        // With 20 rows, a next-page load starts when item 17 appears; an empty list never starts
        // one and leaves page 1 to the reset paths.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (list.value.isNotEmpty() && last >= list.value.size - 3) load(reset = false) }
    }
    DisposableEffect(Unit) {
        // Each refresh event reloads page 1 of the selected tab while the list is composed.
        val refreshSubscription = EventUtil.on("shenpi-waiting.refresh") { load(reset = true) }
        // Values are read when the parent calls this, so the snapshot holds the state at that
        // moment.
        onRegisterShenpiListReturnState {
            shenpiListReturnSnapshot = ShenpiListReturnSnapshot(
                list = list.value,
                data = data.value,
                condition = condition.value,
                filterSource = ShenpiFilterSource(),
                param = param.value,
                listIndex = listState.firstVisibleItemIndex,
                listOffset = listState.firstVisibleItemScrollOffset
            )
        }
        // Drops the subscription and the parent's reference to the callback.
        onDispose {
            EventUtil.off(refreshSubscription)
            onRegisterShenpiListReturnState(null)
        }
    }

    Column(modifier = modifier) {
        // A tab change sets the new status, empties the rows, scrolls to the top and starts a
        // page-1 load with a fresh version.
        ShenpiCheckTabs(param.value.status) { status ->
            param.value = param.value.copy(status = status)
            list.value = emptyList()
            onShenpiCheckTabChange(status)
            scope.launch { listState.scrollToItem(0) }
            load(reset = true)
        }
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // The index is part of the key, so ids repeated across pages do not clash.
            itemsIndexed(list.value, key = { index, item -> "${item.id}_$index" }) { _, item ->
                Item(item = item.item)
            }
            // The footer shows the end text on the last page, or for an empty list with no load
            // running; otherwise it shows the loading text.
            item {
                Text(
                    text = if (condition.value.isLastPage || list.value.isEmpty() && !loading.value) "-- 没有更多了 --" else "正在拼命拉取...",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 15.dp),
                    color = colorResource(R.color.color_999999),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
    }
}

@Composable
private fun ShenpiCheckTabs(status: String, onClick: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only a tab other than the current one triggers onClick.
        SHENPI_CHECK_TABS.forEach { tab ->
            Box(
                modifier = Modifier.weight(1f).clickable { if (tab != status) onClick(tab) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tab,
                    color = colorResource(if (tab == status) R.color.color_333333 else R.color.color_999999),
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            }
        }
    }
}

// One page of the list: the rows, the paging condition and the totals.
private suspend fun requestShenpiList(
    isManager: Boolean,
    param: ShenpiListParam
): Triple<List<ShenpiListItem>, ShenpiListCondition, ShenpiListData> {
    // Sends the parameter's filters plus the target page and the fixed page size.
    val request = mapOf(
        "userId" to getUserService().getRuntimeUserId(),
        "bookId" to getBookService().getBookId(),
        "isManager" to isManager,
        "status" to param.status,
        "proposer" to param.proposer.toRouteMap(),
        "approver" to param.approver.toRouteMap(),
        "links" to param.links.map { it.toRouteMap() },
        "dateType" to param.dateType,
        "startDate" to param.startDate,
        "endDate" to param.endDate,
        "currentPage" to param.pageIndex,
        "pageSize" to PAGE_SIZE
    )
    // Posted on the IO dispatcher; the check below turns a non-200 code into an exception, which
    // load turns into a toast.
    val res = withContext(Dispatchers.IO) { getHttpManager().post<Map<String, Any?>>(SHENPI_LIST_API, request) }
    if (res.responseCode() != 200) error(res["message"].asString("加载失败"))
    val body = res["data"].asMap().orEmpty()
    // item takes the nested item value, or the whole row when that key is missing or null. Price
    // text parses to a Double, or to 0.0 when it cannot be parsed.
    val rows = body["list"].asMapList().map { row ->
        ShenpiListItem(
            id = row["id"].asLong(),
            itemId = row["itemId"].asLong(),
            itemItemId = row["itemItemId"].asLong(),
            billId = row["billId"].asLong(),
            bookId = row["bookId"].asLong(),
            price = row["price"].asString("0").toDoubleOrNull() ?: 0.0,
            isSale = row["isSale"].asBoolean(),
            item = toItemShenpiItemData(row["item"] ?: row)
        )
    }
    val condition = body["condition"].asMap().orEmpty()
    val totals = body["data"].asMap().orEmpty()
    // A page is last if the server flag says so or it held fewer than 20 rows; total defaults to
    // the number of rows received.
    return Triple(
        rows,
        ShenpiListCondition(
            isLastPage = condition["isLastPage"].asBoolean() || rows.size < PAGE_SIZE,
            total = condition["total"].asInt(rows.size)
        ),
        ShenpiListData(
            allAmount = totals["allAmount"].asString("0").toDoubleOrNull() ?: 0.0,
            myCount = totals["myCount"].asInt()
        )
    )
}
