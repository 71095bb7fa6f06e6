/*
 * Shows a book's contracts in five tabs by step, each tab with its own pane state (rows, page,
 * search, loading flags) in one list indexed like contractTabs. A tab's first page goes through
 * loadPane and later pages through loadMore. Both call fetchContracts and write back through
 * update, so only that tab's pane changes. A tab loads on its first visit, on a submitted search,
 * on pull-to-refresh and when the page resumes, and the scroll position drives paging. Tapping a
 * row opens the preview with the row's raw map, and the bottom button opens the contract type
 * picker.
 */
package cn.valrorio.book.pages.book.contract.contract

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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItem
import cn.valrorio.book.pages.book.contract.contract.components.item.toContractSelectItemData
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.user.pages.user.jsonObjectString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val API_GET_CONTRACTS = "contract/get/contracts"
private const val API_TIP_COUNT = "contract/get/tipCount"
private const val ROUTE_PREVIEW = "pages/book/contract/preview/preview/preview"
private const val ROUTE_SELECT = "pages/book/contract/select/select"
private const val ROUTE_COURSE = "pages/user/course/details/details"
/**
 * Rows per request. A page shorter than this marks the tab's last page: 20 rows back means more
 * may follow, 7 rows means no further page is asked for.
 */
private const val PAGE_SIZE = 20

private val logger = Logger("BookContract")

// One pane per tab; the type is the contract step the tab lists (-1: every step).
private val contractTabs = listOf(
    ContractTabItem("全部", -1),
    ContractTabItem("草稿箱", 1),
    ContractTabItem("待签署", 7),
    ContractTabItem("生效中", 11),
    ContractTabItem("已失效", 10)
)

/**
 * 电子合同：按状态分栏列出账本的合同，可搜索、下拉刷新、上拉加载；点开预览，"发起合同"去选择合同类型。
 */
@Composable
fun BookContractContractContractPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // The route's book id is used when it reads as above zero; otherwise the current book from
    // bookService is used. Only the id is set here; role, type and owner come later from
    // loadBookContext.
    val book = remember { mutableStateOf(ContractBookContext(bookId = params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId())) }
    val tabs = remember { mutableStateOf(contractTabs) }
    // The route index is clamped into 0..lastIndex, so a value such as 9 opens the last tab
    // instead of failing on the panes lookup.
    val activeTabIndex = remember { mutableIntStateOf(params["index"].asInt().coerceIn(0, contractTabs.lastIndex)) }
    // Same order and size as contractTabs. isFirstLoading starts true so each tab fetches its
    // first page when first opened.
    val panes = remember { mutableStateOf(contractTabs.map { ContractPaneState(isFirstLoading = true) }) }
    val searchText = remember { mutableStateOf("") }
    // Set before contractClick runs and handed to it, so taps arriving while one is being handled
    // are ignored.
    val clickInProgress = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Shown again (a contract sent, signed or revoked meanwhile): the open tab and the tab counts reload.
    val latestRefresh = rememberUpdatedState<suspend () -> Unit> { loadPane(book, panes, searchText, activeTabIndex.intValue, ContractLoadMode.Reload) }
    val latestTips = rememberUpdatedState<suspend () -> Unit> { loadTips(book, tabs) }
    // Keyed on the lifecycle owner: a new owner re-runs the effect and registers again. The
    // returned ObserverDisposable is given the owner and observer for disposal.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME does work. It runs in the composition scope, which is cancelled when the
        // page leaves composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { runPageVisibleObserver(latestRefresh, latestTips) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Replaces the id-only context with role, type and owner. Rows fetched before this finishes
    // are unaffected, because fetchContracts sends only the book id from it.
    LaunchedEffect(Unit) { book.value = loadBookContext(book.value.bookId) }

    // The next page loads when the list nears its end.
    LaunchedEffect(listState) {
        // Emits the last visible item index (0 when nothing is visible), and only when it changes.
        // The footer and spacer count as items; with 20 rows, reaching index 18 (20 - 2) already
        // asks for page 2.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { last ->
            val pane = panes.value[activeTabIndex.intValue]
            // No paging for an empty tab, past the last page, or while a first-page or next-page
            // load is running.
            if (pane.dataList.isNotEmpty() && last >= pane.dataList.size - 2 && !pane.pageInfo.isLastPage && !pane.loading && !pane.loadingMore) {
                // Awaited inside collect, so no later index is handled until this page returns.
                loadMore(book, panes, searchText, activeTabIndex.intValue)
            }
        }
    }

    // All tabs share one list state, so switching scrolls to the top. Only a tab never loaded, or
    // reset by a search, fetches; a loaded tab keeps its rows.
    val onTab: (Int) -> Unit = { index ->
        activeTabIndex.intValue = index
        scope.launch {
            listState.scrollToItem(0)
            if (panes.value[index].isFirstLoading) loadPane(book, panes, searchText, index, ContractLoadMode.Reload)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // remember with no keys keeps one action for the page's life. It reads onNavigate through
        // latestOnNavigate, so a newer callback is still used.
        NavBar(title = "电子合同", rightText = "教程", onBackClick = onBack, onRightClick = remember { ContractOpenCourseAction(scope, latestOnNavigate) })
        // Typing only changes searchText and nothing is fetched until submit. Submit marks every
        // pane for first loading but reloads only the open tab; the others reload on their next
        // visit through onTab.
        SearchInputBar(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 8.dp),
            placeholder = "搜索合同编号/乙方/车辆",
            text = searchText.value,
            onTextChange = { searchText.value = it },
            onTextSubmit = {
                // A new search starts every tab over.
                panes.value = panes.value.map { it.copy(isFirstLoading = true) }
                scope.launch { loadPane(book, panes, searchText, activeTabIndex.intValue, ContractLoadMode.Reload) }
            }
        )
        Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            // A positive count from the tips call is shown in brackets, e.g. 待签署(3); a count of 0
            // shows the bare name.
            tabs.value.forEachIndexed { index, tab ->
                val active = index == activeTabIndex.intValue
                Text(
                    text = if (tab.count > 0) "${tab.name}(${tab.count})" else tab.name,
                    modifier = Modifier.weight(1f).clickable { onTab(index) }.padding(vertical = 10.dp),
                    color = colorResource(if (active) R.color.color_C40000 else R.color.color_606060),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
        }
        // Read at each composition from the open tab, so the rows, footer and refresh header
        // follow the active tab.
        val pane = panes.value[activeTabIndex.intValue]
        // Pull-to-refresh reloads page 1 of the open tab. It raises refreshing rather than
        // loading, so the rows and footer stay as they are meanwhile.
        Refresher(
            pane.refreshing,
            { scope.launch { loadPane(book, panes, searchText, activeTabIndex.intValue, ContractLoadMode.Refresh) } },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Keyed by contractId; loadMore drops ids already shown when it appends a page.
                items(count = pane.dataList.size, key = { pane.dataList[it].contractId }) { index ->
                    val item = pane.dataList[index]
                    // The current user's id lets the row mark contracts used by someone else.
                    ContractSelectItem(item, userService.user.userId) {
                        // The flag is set before launching, so a second tap in the same frame is
                        // dropped.
                        if (!clickInProgress.value) {
                            clickInProgress.value = true
                            scope.launch {
                                // The preview gets the row's raw server map rather than the parsed
                                // item, along with the book's route map.
                                contractClick({ onNavigate(ROUTE_PREVIEW, mapOf("contract" to item.raw, "book" to book.value.toRouteMap())) }, clickInProgress)
                            }
                        }
                    }
                    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
                }
                // No key: a keyed footer would hold the scroll position when the rows arrive above it.
                item {
                    Text(
                        text = when {
                            // Order matters. An empty list shows loading during a first load and
                            // 暂无合同 otherwise. Only with rows do the paging texts apply, and a
                            // running page load is shown before the last-page text.
                            pane.loading && pane.dataList.isEmpty() -> "加载中..."
                            pane.dataList.isEmpty() -> "暂无合同"
                            pane.loadingMore -> "正在拼命拉取..."
                            pane.pageInfo.isLastPage -> "-- 没有更多了 --"
                            else -> "上拉加载更多"
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = if (pane.dataList.isEmpty()) 120.dp else 14.dp),
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = TextAlign.Center
                    )
                }
                item(content = ComposableSingletonsContractKt.bottomSpacer)
            }
        }
        // Opens the type picker with the same book route map the preview receives.
        Text(
            text = "发起合同",
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_C40000))
                .clickable { onNavigate(ROUTE_SELECT, mapOf("book" to book.value.toRouteMap())) }
                .padding(vertical = 14.dp),
            color = colorResource(R.color.color_FFFFFF),
            fontSize = displayService.getFontSize(16f).sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Flattens the book context into navigation params, with owner as a nested map of userId and
 * phone. managerRole itself is not sent; manageContract already includes it.
 */
internal fun ContractBookContext.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "bookType" to bookType,
    "manageContract" to manageContract,
    "owner" to mapOf("userId" to owner.userId, "phone" to owner.phone)
)

/**
 * Reads the book on the IO dispatcher. owner is JSON text; when it is missing or not valid JSON it
 * falls back to userId 0 and an empty phone. manageContract is true for role 管理员 or any
 * managerRole above 0, e.g. another role with managerRole 2.
 */
private suspend fun loadBookContext(bookId: Long): ContractBookContext {
    val entity = withContext(Dispatchers.IO) { bookService.getBookById(bookId) }
    val owner = runCatching { org.json.JSONObject(entity?.owner.orEmpty()) }.getOrNull()
    return ContractBookContext(
        bookId = bookId,
        bookRole = entity?.bookRole.orEmpty(),
        bookType = entity?.bookType.orEmpty(),
        managerRole = (entity?.managerRole ?: 0) > 0,
        manageContract = entity?.bookRole == "管理员" || (entity?.managerRole ?: 0) > 0,
        owner = ContractOwnerInfo(owner?.optLong("userId") ?: 0L, owner?.optString("phone").orEmpty())
    )
}

/**
 * Returns the response code and the rows. Rows come from data.list when data is a map, otherwise
 * data itself is read as the list. A non-200 code toasts the server msg (or 加载失败) but still
 * returns the parsed rows. A thrown error toasts a network message and returns code 0 with no
 * rows, which callers treat as failure.
 */
private suspend fun fetchContracts(book: ContractBookContext, search: String, step: Int, page: Int): Pair<Int, List<Map<String, Any?>>> {
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_GET_CONTRACTS,
                mapOf("userId" to userService.user.userId, "bookId" to book.bookId, "step" to step, "search" to search.trim(), "pageIndex" to page, "pageSize" to PAGE_SIZE)
            )
        }
        if (response.responseCode() != 200) Uni.showFailToast(response["msg"].asString().ifBlank { "加载失败" })
        val data = response["data"]
        response.responseCode() to (data.asMap()?.get("list") ?: data).asMapList()
    } catch (e: Throwable) {
        logger.error("[BookContract] fetchContracts error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
        0 to emptyList()
    }
}

/**
 * Builds a new list with only the pane at index changed, so Compose sees the state write. An index
 * outside the list changes nothing.
 */
private fun MutableState<List<ContractPaneState>>.update(index: Int, change: (ContractPaneState) -> ContractPaneState) {
    value = value.mapIndexed { i, pane -> if (i == index) change(pane) else pane }
}

/** First page of one tab: Reload shows the loading text, Refresh the pull header. */
internal suspend fun loadPane(
    book: MutableState<ContractBookContext>,
    panes: MutableState<List<ContractPaneState>>,
    searchText: MutableState<String>,
    index: Int,
    mode: ContractLoadMode
) {
    // Only the chosen mode's flag is raised: Reload shows 加载中 in an empty list, Refresh shows the
    // pull header.
    panes.update(index) { if (mode == ContractLoadMode.Refresh) it.copy(refreshing = true) else it.copy(loading = true) }
    // Always asks for page 1, with the search box text and the tab's step.
    val (status, rows) = fetchContracts(book.value, searchText.value, contractTabs[index].type, 1)
    // On success the rows replace the list, and the current search text is stored in param for
    // loadMore. The page is last when fewer than PAGE_SIZE rows came back.
    panes.update(index) {
        // On failure the old rows and page stay. isFirstLoading still clears, so a later tab
        // switch does not refetch on its own.
        if (status != 200) it.copy(loading = false, refreshing = false, isFirstLoading = false)
        else it.copy(
            param = it.param.copy(search = searchText.value, pageIndex = 1),
            dataList = rows.map { row -> row.toContractSelectItemData() },
            pageInfo = ContractPageInfo(rows.size, rows.size < PAGE_SIZE),
            isFirstLoading = false, loading = false, refreshing = false, loadingMore = false
        )
    }
}

private suspend fun loadMore(
    book: MutableState<ContractBookContext>,
    panes: MutableState<List<ContractPaneState>>,
    searchText: MutableState<String>,
    index: Int
) {
    panes.update(index) { it.copy(loadingMore = true) }
    // Uses the stored page and stored search, not the search box, so paging stays on the search
    // that filled the list even if the box has changed since.
    val next = panes.value[index].param.pageIndex + 1
    val (status, rows) = fetchContracts(book.value, panes.value[index].param.search, contractTabs[index].type, next)
    // pageIndex advances only on success, so a failed page is asked for again on the next scroll.
    panes.update(index) { pane ->
        if (status != 200) return@update pane.copy(loadingMore = false)
        // Rows already shown are not added twice.
        val known = pane.dataList.map { it.contractId }.toSet()
        // Example: with 20 rows shown and a page of 20 that repeats 2 known ids, 18 are appended.
        // The count is then 38, while the last-page test uses the raw page size (20, not last).
        val list = pane.dataList + rows.map { it.toContractSelectItemData() }.filter { it.contractId !in known }
        pane.copy(param = pane.param.copy(pageIndex = next), dataList = list, pageInfo = ContractPageInfo(list.size, rows.size < PAGE_SIZE), loadingMore = false)
    }
}

/** Counts of the tabs, as the server gives them by the tab's step. */
internal suspend fun getTips(book: MutableState<ContractBookContext>, tabs: MutableState<List<ContractTabItem>>) {
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_TIP_COUNT, mapOf("userId" to userService.user.userId, "bookId" to book.value.bookId))
        }
        // Without a data map, the counts stay as they were.
        val data = response["data"].asMap() ?: return
        // Each tab reads the count keyed by its step as text, e.g. "7" for 待签署 and "-1" for 全部.
        tabs.value = tabs.value.map { it.copy(count = data[it.type.toString()].asInt()) }
    } catch (e: Throwable) {
        logger.error("[BookContract] getTips error", e.message ?: "")
    }
}

/**
 * Fetches the tutorial on the IO dispatcher. A thrown error or a response without a data map shows
 * a failure toast and navigates nowhere.
 */
internal fun openCourse(scope: CoroutineScope, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>) {
    scope.launch {
        val data = try {
            withContext(Dispatchers.IO) { fetchTutorialResponse() }?.get("data").asMap()
        } catch (e: Throwable) {
            logger.error("[BookContract] openCourse error", e.message ?: "")
            null
        }
        if (data == null) {
            Uni.showFailToast("教程加载失败")
            return@launch
        }
        // The data map is passed as JSON text. The callback is read at completion, so the latest
        // onNavigate is used.
        latestOnNavigate.value(ROUTE_COURSE, mapOf("course" to jsonObjectString(data)))
    }
}
