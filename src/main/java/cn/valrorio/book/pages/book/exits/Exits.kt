/*
 * Shows the current book's exit (退库) cars as a searchable, paged list with pull-to-refresh and
 * scroll-triggered loading, and opens the car edit route when a row is tapped. All page state
 * lives in Compose state holders created inside the page. loadFirstPage replaces the list with
 * page 1, and the scroll effect appends later pages through fetchPage. shownSearch records the
 * search that produced the rows on screen, so appended pages follow that search even after the
 * search box is edited. The helpers at the end turn response maps into a success check, month text
 * and filter or condition objects.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.StockItem
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockStatisticsData
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
/**
 * Requested page size. A page that returns fewer rows than this is treated as the last one, even
 * when the server does not flag it.
 */
private const val PAGE_SIZE = 20

internal val exitsLogger = Logger("BookExits")

/**
 * A single service instance shared by the page and its helpers. loadFirstPage also caches each
 * first page into it.
 */
internal val bookExitBillService = BookExitBillService()

/**
 * Sort options used by toExitsStockCondition when the map's "positive" list is empty.
 */
internal val defaultSortList = listOf("收车日期从近到远", "收车日期从远到近", "成本价从高到低", "成本价从低到高", "首次上牌日期从近到远", "首次上牌日期从远到近")

internal val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * 退库车辆：账本退库的车辆按页列出，可搜索、下拉刷新、上拉加载；点开修改车辆。
 */
@Composable
fun BookExitsExitsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Stays "成员" until MemberRoleLoader fills it in, and is passed to every StockItem.
    val memberRole = remember { mutableStateOf("成员") }
    val billList = remember { mutableStateOf(emptyList<Bill>()) }
    val statistics = remember { mutableStateOf(StockStatisticsData()) }
    val searchText = remember { mutableStateOf("") }
    val pageNum = remember { mutableIntStateOf(1) }
    val lastPage = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Search text of the results now on screen, unlike searchText, which follows the input box. It
    // changes only when a first-page load replaces the list.
    val shownSearch = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // The book id is set before any request, so the first load reads the current book.
        bookExitBillService.setCurrentBookId(bookManagerService.currentBookId)
        MemberRoleLoader(memberRole).load()
        // The list and search are captured before loading. loadFirstPage assigns a new list only
        // on success, so the identity check after it tells whether the shown rows now match this
        // search.
        val shown = billList.value
        val search = searchText.value
        loadFirstPage(billList, statistics, searchText, pageNum, lastPage, loading)
        if (billList.value !== shown) shownSearch.value = search
    }
    LaunchedEffect(listState) {
        // Emits the index of the last visible item, or 0 when nothing is laid out, whenever it
        // changes.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { last ->
            if (billList.value.isNotEmpty() && last >= billList.value.size - 2 && !lastPage.value && !loading.value && !loadingMore.value) {
                // Reached when the last visible index is within the last two rows: with 20 rows,
                // index 18 or 19. An empty list, the last page and any running load all skip it.
                loadingMore.value = true
                val shown = billList.value
                // Uses shownSearch rather than the live input, so the next page matches the rows
                // already shown.
                val result = fetchPage(shownSearch.value, pageNum.intValue + 1)
                // If a first-page load replaced the list during this fetch, the page belongs to
                // the old list and is dropped. A failed request also leaves the page number and
                // list unchanged, so the next scroll retries the same page.
                if (result.requestSucceeded && billList.value === shown) {
                    pageNum.intValue = result.pageNum
                    // Rows whose billId is already present are skipped, which keeps LazyColumn
                    // keys unique when pages overlap.
                    billList.value = billList.value + result.list.filter { bill -> billList.value.none { it.billId == bill.billId } }
                    // A short page also ends paging: 13 rows against a page size of 20 sets
                    // lastPage.
                    lastPage.value = result.lastPage || result.list.size < PAGE_SIZE
                }
                loadingMore.value = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "退库车辆", onBackClick = onBack)
        SearchInputBar(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 8.dp),
            placeholder = "搜索车型/车架号/车牌",
            text = searchText.value,
            onTextChange = { searchText.value = it },
            onTextSubmit = {
                scope.launch {
                    // Scrolls to the top before loading, so the new first page is shown from its
                    // start.
                    listState.scrollToItem(0)
                    val shown = billList.value
                    val search = searchText.value
                    loadFirstPage(billList, statistics, searchText, pageNum, lastPage, loading)
                    if (billList.value !== shown) shownSearch.value = search
                }
            }
        )
        Text(
            text = "共${statistics.value.cars}辆  总货值 ${statistics.value.allMoney}",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp),
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(13f).sp
        )
        Refresher(
            refreshing.value,
            {
                scope.launch {
                    // refreshing drives the Refresher indicator. It is cleared after the load
                    // whether or not the load succeeded.
                    refreshing.value = true
                    val shown = billList.value
                    val search = searchText.value
                    loadFirstPage(billList, statistics, searchText, pageNum, lastPage, loading)
                    if (billList.value !== shown) shownSearch.value = search
                    refreshing.value = false
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            val bills = billList.value
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                items(count = bills.size, key = { bills[it].billId }) { index ->
                    StockItem(item = bills[index], index = index, status = "退库", memberRole = memberRole.value, onItemClick = { bill ->
                        onNavigate(ROUTE_CAR_CREATE, mapOf("title" to "修改车辆", "billId" to bill.billId, "bill" to mapOf("billId" to bill.billId, "bookId" to bill.bookId), "goHome" to false))
                    })
                }
                // No key: a keyed footer would hold the scroll position when the rows arrive above it.
                item {
                    // Index 0 is shown while a page is being appended, and index 1 once lastPage
                    // is set.
                    val loadingText = bookExitBillService.getLoadingText()
                    Text(
                        text = when {
                            // The empty-list cases are checked first, so the appending and end
                            // texts only appear below existing rows.
                            loading.value && bills.isEmpty() -> "加载中..."
                            bills.isEmpty() -> "暂无退库车辆"
                            loadingMore.value -> loadingText[0]
                            lastPage.value -> loadingText[1]
                            else -> "上拉加载更多"
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = if (bills.isEmpty()) 120.dp else 14.dp),
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = TextAlign.Center
                    )
                }
                item(content = ComposableSingletonsExits.bottomSpacer)
            }
        }
    }
}

// A search looks through every exit car; without one the book's stored filters apply.
private suspend fun fetchPage(search: String, page: Int): ExitsBillListResult =
    if (search.isBlank()) bookExitBillService.getStockList(page, PAGE_SIZE) else bookExitBillService.searchStockList(search.trim(), page, PAGE_SIZE)

private suspend fun loadFirstPage(
    billList: MutableState<List<Bill>>,
    statistics: MutableState<StockStatisticsData>,
    searchText: MutableState<String>,
    pageNum: MutableIntState,
    lastPage: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    loading.value = true
    // Reads searchText when the call starts, so the query is whatever the box holds at that
    // moment.
    val result = fetchPage(searchText.value, 1)
    if (result.requestSucceeded) {
        pageNum.intValue = 1
        // The list is replaced, not appended to. On failure the old list, page and statistics
        // stay, and only loading is cleared.
        billList.value = result.list
        lastPage.value = result.lastPage || result.list.size < PAGE_SIZE
        // If the statistics report zero cars, the result's total is used instead: cars 0 with a
        // total of 37 shows 37.
        statistics.value = bookExitBillService.getStockStatistics().let { if (it.cars > 0) it else it.copy(cars = result.total) }
        // Caches the first page in the service together with its condition, the statistics, page 1
        // and the end flag.
        bookExitBillService.cacheStockState(result.list, result.condition, statistics.value, 1, lastPage.value)
    }
    loading.value = false
}

/**
 * True only when responseCode() returns 200.
 */
internal fun isSuccessfulResponse(response: Map<String, Any?>): Boolean = response.responseCode() == 200

/**
 * Zero-pads the year to four digits and the month to two: year 987, month 3 gives "0987-03".
 */
internal fun LocalDate.toYearMonthText(): String = "%04d-%02d".format(year, monthValue)

/**
 * Builds the delete filters from four keys of the map, each read with asStringList. Other keys are
 * ignored.
 */
internal fun Map<String, Any?>.toExitsDelFilters(): ExitsDelFilters = ExitsDelFilters(
    carport = this["carport"].asStringList(),
    getcarChannel = this["getcarChannel"].asStringList(),
    carLabel = this["carLabel"].asStringList(),
    payAccounts = this["payAccounts"].asStringList()
)

/**
 * Each key is read with asStringList. Only "positive" has a fallback, defaultSortList, used when
 * its list is empty. lastPage and nomoreInDate are passed through as given.
 */
internal fun Map<String, Any?>.toExitsStockCondition(lastPage: Boolean, nomoreInDate: Boolean): ExitsStockCondition = ExitsStockCondition(
    filter = this["filter"].asStringList(),
    positive = this["positive"].asStringList().ifEmpty { defaultSortList },
    brand = this["brand"].asStringList(),
    location = this["location"].asStringList(),
    carport = this["carport"].asStringList(),
    getcarChannel = this["getcarChannel"].asStringList(),
    getcarPerson = this["getcarPerson"].asStringList(),
    salePerson = this["salePerson"].asStringList(),
    carLabel = this["carLabel"].asStringList(),
    loan = this["loan"].asStringList(),
    isLastPage = lastPage,
    nomoreInDate = nomoreInDate
)
