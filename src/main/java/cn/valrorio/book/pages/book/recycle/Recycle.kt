/*
 * Lists the user's deleted records from the recycle API in pages of 20, filters them by bill type
 * on the device, and restores or permanently deletes them one at a time. The composable owns plain
 * MutableStates and hands them to top-level suspend functions. loadFirstPage replaces the loaded
 * rows, loadMore appends the next page, and dropRecycle removes one row after a successful delete
 * or restore. sourceRecycles holds every loaded row and recycles the subset for the selected chip,
 * so each change to the first is followed by filterRecycles into the second. The flags
 * showLoading, refreshing, loadingMore and noMore make loadMore return while another load runs or
 * after the last page.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Endpoints, each posted to through httpManager with the user's id.
 */
private const val API_GET_RECYCLES = "recycle/get/recycles"
private const val API_DELETE_RECYCLE = "recycle/delete/recycle"
private const val API_CHECK_RESTORE = "recycle/check/restore"
private const val API_RESTORE_RECYCLE = "recycle/restore/recycle"
/**
 * Rows asked for per page; a page returning fewer means there is no next page.
 */
private const val PAGE_SIZE = 20
/**
 * Chip that turns filtering off; filterRecycles returns the source list unchanged for it.
 */
private const val SELECT_ALL = "全部"

/**
 * One logger shared by the request helpers below.
 */
private val logger = Logger("BookRecycle")

/**
 * 回收站：删除的单据、记账、客户等按页列出，可按类型筛选、搜索，逐条恢复或彻底删除。
 */
@Composable
fun BookRecycleRecyclePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Keeps the newest onBack visible to coroutines started earlier.
    val latestOnBack = rememberUpdatedState(onBack)
    val listState = rememberLazyListState()
    // Starts true, so the footer reads 加载中... before the first answer arrives.
    val showLoading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val noMore = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // The submitted search term, which every request uses. inputText below follows typing and is
    // copied here only on submit.
    val searchText = remember { mutableStateOf("") }
    val inputText = remember { mutableStateOf("") }
    // Last page loaded successfully; loadMore asks for the one after it.
    val currentPage = remember { mutableIntStateOf(1) }
    // Every row loaded so far, unfiltered; the type chips are built from it.
    val sourceRecycles = remember { mutableStateOf(emptyList<RecycleItemData>()) }
    val selectVal = remember { mutableStateOf(SELECT_ALL) }
    // What the list shows: sourceRecycles filtered by selectVal.
    val recycles = remember { mutableStateOf(emptyList<RecycleItemData>()) }
    val allowAutoLoadMore = remember { mutableStateOf(false) }
    // Counter that leavePage raises each time it runs.
    val pageVisitId = remember { mutableIntStateOf(0) }
    val pageBg = colorResource(R.color.color_F0F0F0)

    // Keyed on Unit, so it runs once when the page enters composition.
    LaunchedEffect(Unit) {
        loadFirstPageOnce(showLoading, refreshing, noMore, loadingMore, searchText, currentPage, sourceRecycles, selectVal, recycles)
    }

    DisposableEffect(Unit) {
        PageDisposeEffect(scope, pageVisitId)
    }

    // Loads the next page when the list nears its end; only after the user scrolled, not on the first layout.
    LaunchedEffect(listState) {
        snapshotFlow {
            // When nothing is laid out, the last visible index counts as 0. The flow emits
            // whenever the index, the item count or the scrolling flag changes.
            Triple(listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0, listState.layoutInfo.totalItemsCount, listState.isScrollInProgress)
        }.collect(
            AutoLoadMoreCollector(allowAutoLoadMore, recycles, showLoading, refreshing, loadingMore, noMore, sourceRecycles, currentPage, searchText, selectVal)
        )
    }

    val onRestore: (RecycleItemData) -> Unit = { item ->
        scope.launch { restoreItem(item, false, scope, sourceRecycles, selectVal, recycles, latestOnBack) }
    }
    // Deletion asks for confirmation first; cancelling does nothing.
    val onDelete: (RecycleItemData) -> Unit = { item ->
        Uni.showModal(title = "提示", content = "彻底删除后将无法恢复，确定删除吗？") { result ->
            if (result.confirm) scope.launch { deleteItem(item, sourceRecycles, selectVal, recycles) }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        NavBar(title = "回收站", onBackClick = onBack)
        // Submitting copies the typed text into searchText, scrolls to the top and loads page 1
        // again with the new term.
        SearchInputBar(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 8.dp),
            placeholder = "搜索",
            text = inputText.value,
            onTextChange = { inputText.value = it },
            onTextSubmit = {
                searchText.value = inputText.value
                scope.launch {
                    scrollToTop(listState)
                    loadFirstPageOnce(showLoading, refreshing, noMore, loadingMore, searchText, currentPage, sourceRecycles, selectVal, recycles)
                }
            }
        )
        // The types to filter by are the ones the loaded items hold.
        val types = listOf(SELECT_ALL) + sourceRecycles.value.map { it.billType }.filter { it.isNotBlank() }.distinct()
        LazyRow(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            items(types) { type ->
                Text(
                    text = type,
                    modifier = Modifier
                        .clickable {
                            // Switching type only refilters the loaded rows, with no request, and
                            // then scrolls to the top.
                            selectVal.value = type
                            recycles.value = filterRecycles(sourceRecycles.value, type)
                            scope.launch { scrollToTop(listState) }
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = colorResource(if (selectVal.value == type) R.color.color_C40000 else R.color.color_606060),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = if (selectVal.value == type) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
        // Pull-to-refresh reloads page 1 with isRefresh = true, so the spinner is driven by
        // refreshing rather than showLoading.
        Refresher(
            refreshing.value,
            {
                scope.launch {
                    loadFirstPage(showLoading, refreshing, noMore, loadingMore, searchText, currentPage, sourceRecycles, selectVal, recycles, true)
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            val items = recycles.value
            val itemContent = RecycleItemContent(items, onRestore, onDelete, items, pageBg)
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by recycleId, so they keep their identity when filtered or
                // dropped. LazyColumn needs unique keys, which loadMore keeps by skipping ids it
                // already holds.
                items(
                    count = items.size,
                    key = RecycleItemKey({ _, item -> item.recycleId }, items),
                    contentType = RecycleItemContentType(items)
                ) { index -> itemContent(this, index) }
                // Footer after the rows. Its text is chosen in this order: still loading with no
                // rows, no rows, loading more, no more pages, else a pull-up prompt. With no rows
                // it gets 120dp padding so the message sits lower in the empty list.
                item {
                    Text(
                        text = when {
                            showLoading.value && items.isEmpty() -> "加载中..."
                            items.isEmpty() -> "回收站暂无数据"
                            loadingMore.value -> "正在拼命拉取..."
                            noMore.value -> "-- 没有更多了 --"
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
    }
}

@Composable
internal fun RecycleItemCard(item: RecycleItemData, onRestore: () -> Unit, onDelete: () -> Unit) {
    // Title is the first non-blank of carSystem, itemName, storeName, nickname, account, billName
    // and bookName, or empty when all are blank.
    val title = listOf(item.carSystem, item.itemName, item.storeName, item.nickname, item.account, item.billName, item.bookName)
        .firstOrNull { it.isNotBlank() }.orEmpty()
    // Detail joins the non-blank parts with two spaces. The first part is money as "name value"
    // (收入 and 100.0 give "收入 100.0"), else moneyText, else price. Then comes bookName unless it is
    // already the title, then date.
    val detail = listOf(
        item.money?.let { "${it.name} ${it.value}" } ?: item.moneyText.ifBlank { item.price },
        item.bookName.takeIf { it != title }.orEmpty(),
        item.date
    ).filter { it.isNotBlank() }.joinToString("  ")
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The bill type tag shows only when the type is set.
            if (item.billType.isNotBlank()) {
                Text(
                    text = item.billType,
                    modifier = Modifier.padding(end = 8.dp),
                    color = colorResource(R.color.color_C40000),
                    fontSize = displayService.getFontSize(13f).sp
                )
            }
            Text(text = title, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp)
        }
        if (detail.isNotBlank()) {
            Text(text = detail, modifier = Modifier.padding(top = 4.dp), color = colorResource(R.color.color_606060), fontSize = displayService.getFontSize(13f).sp)
        }
        Text(
            text = "删除人：${item.deleteOr}  删除时间：${item.deleteTime}",
            modifier = Modifier.padding(top = 4.dp),
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(12f).sp
        )
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End) {
            // Restore shows on every card.
            Text(
                text = "恢复",
                modifier = Modifier.clickable(onClick = onRestore).padding(horizontal = 10.dp, vertical = 4.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(14f).sp
            )
            // Only what the user may delete shows the delete button.
            if (item.canDelete) {
                Text(
                    text = "彻底删除",
                    modifier = Modifier.clickable(onClick = onDelete).padding(horizontal = 10.dp, vertical = 4.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        }
    }
}

/**
 * Exact match on billType. Rows with a blank type show only under 全部, since chips are built only
 * from non-blank types.
 */
private fun filterRecycles(source: List<RecycleItemData>, selectVal: String): List<RecycleItemData> =
    if (selectVal == SELECT_ALL) source else source.filter { it.billType == selectVal }

/**
 * Runs the post on Dispatchers.IO. The list is read from data.list when data is a map, else from
 * data itself.
 */
private suspend fun fetchRecycles(searchText: String, page: Int): RecycleListResult {
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_GET_RECYCLES,
                mapOf("userId" to userService.user.userId, "search" to searchText.trim(), "currentPage" to page, "pageSize" to PAGE_SIZE)
            )
        }
        val data = response["data"]
        RecycleListResult(
            status = response.responseCode(),
            msg = response["msg"].asString(),
            list = (data.asMap()?.get("list") ?: data).asMapList().map(::toRecycleItemData)
        )
    } catch (e: Throwable) {
        // Cancellation is rethrown so a cancelled caller stops. Other errors become a result
        // holding only the message, whose status the callers compare with 200.
        if (e is CancellationException) throw e
        logger.error("[BookRecycle] fetchRecycles error", e.message ?: "")
        RecycleListResult(msg = "网络异常，请稍后再试")
    }
}

/**
 * Loads page 1 and replaces everything loaded so far; isRefresh picks which flag shows progress.
 */
internal suspend fun loadFirstPage(
    showLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    searchText: MutableState<String>,
    currentPage: MutableIntState,
    sourceRecycles: MutableState<List<RecycleItemData>>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>,
    isRefresh: Boolean
) {
    if (isRefresh) refreshing.value = true else showLoading.value = true
    val result = fetchRecycles(searchText.value, 1)
    if (result.status == 200) {
        currentPage.intValue = 1
        sourceRecycles.value = result.list
        recycles.value = filterRecycles(result.list, selectVal.value)
        // For example, 13 rows set noMore; exactly 20 means more may follow, and a later empty
        // page then sets it.
        noMore.value = result.list.size < PAGE_SIZE
    } else {
        // On failure the old rows stay and only a toast shows.
        Uni.showFailToast(result.msg.ifBlank { "加载失败" })
    }
    // All three flags are cleared on both outcomes, including a loadingMore left over from an
    // earlier loadMore.
    loadingMore.value = false
    showLoading.value = false
    refreshing.value = false
}

internal suspend fun loadMore(
    showLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    sourceRecycles: MutableState<List<RecycleItemData>>,
    currentPage: MutableIntState,
    searchText: MutableState<String>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>
) {
    // Returns while any load runs or after the last page, so a burst of scroll triggers fetches a
    // page only once.
    if (showLoading.value || refreshing.value || loadingMore.value || noMore.value) return
    loadingMore.value = true
    // The page advances only on success; after a failure the next call asks for the same page
    // again, and no toast shows.
    val nextPage = currentPage.intValue + 1
    val result = fetchRecycles(searchText.value, nextPage)
    if (result.status == 200) {
        currentPage.intValue = nextPage
        // Rows already shown (same recycleId) are not added twice.
        val known = sourceRecycles.value.map { it.recycleId }.toSet()
        sourceRecycles.value = sourceRecycles.value + result.list.filter { it.recycleId !in known }
        recycles.value = filterRecycles(sourceRecycles.value, selectVal.value)
        // Measured on the raw page, before duplicates are dropped.
        noMore.value = result.list.size < PAGE_SIZE
    }
    loadingMore.value = false
}

/**
 * Posts an action on Dispatchers.IO and turns the answer into status and msg. Any exception
 * becomes a result holding only the network message.
 */
private suspend fun postRecycleAction(api: String, params: Map<String, Any?>): RecycleActionResult {
    return try {
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(api, params) }
        RecycleActionResult(response.responseCode(), response["msg"].asString())
    } catch (e: Throwable) {
        logger.error("[BookRecycle] $api error", e.message ?: "")
        RecycleActionResult(msg = "网络异常，请稍后再试")
    }
}

/**
 * Removes the row from both lists locally, with no reload, keeping the current filter.
 */
private fun dropRecycle(
    sourceRecycles: MutableState<List<RecycleItemData>>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>,
    recycleId: Long
) {
    sourceRecycles.value = sourceRecycles.value.filter { it.recycleId != recycleId }
    recycles.value = filterRecycles(sourceRecycles.value, selectVal.value)
}

internal suspend fun handleDelete(
    sourceRecycles: MutableState<List<RecycleItemData>>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>,
    recycleId: Long
) {
    Uni.showLoading("删除中...")
    val result = postRecycleAction(API_DELETE_RECYCLE, mapOf("userId" to userService.user.userId, "recycleId" to recycleId))
    // The overlay closes before the status is checked, so it closes on failure too; on failure the
    // lists are untouched.
    Uni.hideLoading()
    if (result.status != 200) {
        Uni.showFailToast(result.msg.ifBlank { "删除失败" })
        return
    }
    dropRecycle(sourceRecycles, selectVal, recycles, recycleId)
    Uni.showSuccessToast("删除成功")
}

/**
 * The server first says whether the item can come back as it was; when it must be reset (its book
 * or store changed), the user confirms, and the restore is asked again with reset.
 */
internal suspend fun handleRestore(
    scope: CoroutineScope,
    sourceRecycles: MutableState<List<RecycleItemData>>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>,
    latestOnBack: State<() -> Unit>,
    recycleId: Long,
    reset: Boolean
) {
    // reset goes into both requests: false for the check and a plain restore, true after the user
    // has confirmed.
    val params = mapOf("userId" to userService.user.userId, "recycleId" to recycleId, "reset" to reset)
    // With reset already true, the check is skipped and the restore is posted directly.
    if (!reset) {
        val check = checkRestore(params)
        if (check.status != 200) {
            Uni.showFailToast(check.msg.ifBlank { "恢复失败" })
            return
        }
        // The modal shows the server's message and answers later, so this call returns now. A
        // confirm launches a second call with reset = true in the given scope.
        if (check.reset) {
            Uni.showModal(title = "提示", content = check.msg) { result ->
                if (result.confirm) {
                    scope.launch { handleRestore(scope, sourceRecycles, selectVal, recycles, latestOnBack, recycleId, true) }
                }
            }
            return
        }
    }
    Uni.showLoading("恢复中...")
    val result = postRecycleAction(API_RESTORE_RECYCLE, params)
    Uni.hideLoading()
    if (result.status != 200) {
        Uni.showFailToast(result.msg.ifBlank { "恢复失败" })
        return
    }
    // What was restored is back in its book: the home's 库存 and 已售 lists load again, as after a car sent to stock.
    billRefreshService.reloadStock()
    billRefreshService.reloadSold()
    // Only a successful restore removes the row here.
    dropRecycle(sourceRecycles, selectVal, recycles, recycleId)
    Uni.showSuccessToast("恢复成功")
}

/**
 * msg is the top-level one, else data.msg. reset comes from data.reset, with data taken as an
 * empty map when it is absent.
 */
private suspend fun checkRestore(params: Map<String, Any?>): RecycleCheckResult {
    return try {
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(API_CHECK_RESTORE, params) }
        val data = response["data"].asMap().orEmpty()
        RecycleCheckResult(response.responseCode(), response["msg"].asString(data["msg"].asString()), data["reset"].asBoolean())
    } catch (e: Throwable) {
        logger.error("[BookRecycle] checkRestore error", e.message ?: "")
        RecycleCheckResult(msg = "网络异常，请稍后再试")
    }
}

/**
 * Leaving the page starts a new visit, so nothing of this one is shown again.
 */
internal suspend fun leavePage(pageVisitId: MutableIntState) {
    pageVisitId.intValue += 1
}

/**
 * Maps one raw row; recycleId falls back to the id key.
 */
private fun toRecycleItemData(map: Map<String, Any?>): RecycleItemData {
    // money is built only when the raw money is a map; a value that does not parse as a number
    // becomes 0.0.
    val money = map["money"].asMap()
    return RecycleItemData(
        recycleId = map["recycleId"].asLong(map["id"].asLong()),
        billType = map["billType"].asString(),
        createTime = map["createTime"].asString(),
        canDelete = map["canDelete"].asBoolean(),
        deleteOr = map["deleteOr"].asString(),
        deleteTime = map["deleteTime"].asString(),
        firstLicenceDate = map["firstLicenceDate"].asString(),
        carSystem = map["carSystem"].asString(),
        carMotor = map["carMotor"].asString(),
        carGearbox = map["carGearbox"].asString(),
        vehicleMileage = map["vehicleMileage"].asString(),
        carColor = map["carColor"].asString(),
        bookName = map["bookName"].asString(),
        money = money?.let { RecycleMoneyInfo(it["name"].asString(), it["value"].asString().toDoubleOrNull() ?: 0.0) },
        moneyText = map["moneyText"].asString(),
        imgUrl = map["imgUrl"].asString(),
        billName = map["billName"].asString(),
        itemName = map["itemName"].asString(),
        bookkeeper = map["bookkeeper"].asString(),
        date = map["date"].asString(),
        saleStatus = map["saleStatus"].asString(),
        deleteBookName = map["deleteBookName"].asString(),
        bookId = map["bookId"].asLong(),
        bsId = map["bsId"].asLong(),
        price = map["price"].asString(),
        storeId = map["storeId"].asLong(),
        storePortrait = map["storePortrait"].asString(),
        storeName = map["storeName"].asString(),
        storeNumber = map["storeNumber"].asString(),
        nickname = map["nickname"].asString(),
        phone = map["phone"].asString(),
        customerSource = map["customerSource"].asString(),
        followPerson = map["followPerson"].asString(),
        account = map["account"].asString()
    )
}
