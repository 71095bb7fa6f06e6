/*
 * Shows the book's stock bills in a paged, pull-to-refresh list where the user either toggles
 * bills into a selection or, in read-only mode, opens a bill's details. Pages come from
 * bookStockBillService and are fetched on the IO dispatcher. Results are written back into Compose
 * state that drives the list, the empty view and the load-more footer. Loads start from several
 * places: the ids/filterByIds and reloadSignal effects, three EventUtil events, pull-to-refresh
 * and scrolling near the end. The shared flags isLoading, loadingMore, isRefreshing and noMore
 * keep these requests from overlapping. Each selection change is reported through onChange and two
 * EventUtil events.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.home.components.StockFilter
import cn.valrorio.book.services.StockBillListResult
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.components.BillItem
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.StockItem
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Used both as the request page size and to derive the next page number from the count of loaded
 * bills.
 */
private const val STOCK_PAGE_SIZE = 20
/**
 * Pixel offset into the first visible item past which the go-to-top button appears.
 */
private const val GO_TOP_THRESHOLD_PX = 100

/**
 * 调价单车辆选择页库存列表组件。
 */
@Composable
fun Stock(
    ids: List<Any> = emptyList(),
    reloadSignal: Int = 0,
    filterByIds: Boolean = false,
    readOnly: Boolean = false,
    modifier: Modifier = Modifier,
    onChange: (List<Any>) -> Unit = { },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The rememberUpdatedState holders let the long-lived effects and event handlers read the
    // latest parameters. Those handlers are created once and would otherwise keep the values from
    // the first composition.
    val logger = remember { Logger("AdjustPriceStock") }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val keyboardSafeAreaBottom = customKeyboardSafeAreaBottom()
    val currentOnChange by rememberUpdatedState(onChange)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val currentIds by rememberUpdatedState(ids)
    val currentFilterByIds by rememberUpdatedState(filterByIds)

    var billList by remember { mutableStateOf<List<Bill>>(emptyList()) }
    // Seeded from ids on first composition and re-synced by the ids/filterByIds effect whenever
    // either key changes.
    var selectedIds by remember { mutableStateOf<List<Long>>(normalizeStockIds(ids)) }
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var noMore by remember { mutableStateOf(false) }
    var showGoTop by remember { mutableStateOf(false) }
    // When non-null, the date picker is shown with this config; both its confirm and hide paths
    // reset it to null.
    var datePickerConfig by remember { mutableStateOf<DatePickerBothConfig?>(null) }
    val controller = remember { LabelPickerController() }

    fun currentLoadingText(): List<String> = bookStockBillService.getLoadingText()

    // Only restrict the request to the given ids when filtering by them
    fun requestIds(): List<Long> = if (currentFilterByIds) normalizeStockIds(currentIds) else emptyList()

    // The bill list only covers selected ids whose bills are currently loaded, while the id list
    // carries every selected id. The two can therefore differ in length.
    fun emitSelectedIds() {
        val selectedBills = billList.filter { bill -> selectedIds.contains(bill.billId) }
        val idList = selectedIds.map { it }
        currentOnChange(idList)
        EventUtil.fire(
            "adjustPrice-ids",
            mapOf(
                "type" to "库存",
                "list" to idList
            )
        )
        EventUtil.fire(
            "sharebills-list",
            mapOf(
                "type" to "库存",
                "list" to selectedBills
            )
        )
    }

    // A closed bill is rejected before the membership test, so it can be neither added nor removed
    // here. Otherwise the id is toggled: with [5, 9] selected, tapping 9 gives [5] and tapping 3
    // gives [5, 9, 3].
    fun toggleBill(bill: Bill) {
        Uni.hideKeyboard()
        if (bill.closed) {
            Uni.showToast("无法选择已封账车辆！")
            return
        }
        val nextIds = if (selectedIds.contains(bill.billId)) {
            selectedIds.filterNot { it == bill.billId }
        } else {
            selectedIds + bill.billId
        }
        selectedIds = nextIds
        emitSelectedIds()
    }

    // Rejects ids of zero or below. A bookId of zero or below is replaced by the current book's
    // id, and a blank sale status becomes "库存".
    fun openBillDetails(bill: Bill) {
        Uni.hideKeyboard()
        val billId = bill.billId
        if (billId <= 0) {
                Uni.showFailToast("参数错误")
            return
        }
        currentOnNavigate(
            "pages/book/car/create/create",
            mapOf(
                "billId" to billId,
                "bookId" to (bill.bookId.takeIf { it > 0L } ?: bookManagerService.getBook().bookId),
                "saleStatus" to (bill.saleStatus.ifBlank { "库存" })
            )
        )
    }

    // Does nothing while another load is in flight; markRefreshing still clears isRefreshing there
    // so the pull indicator stops. On success page 1 replaces the whole list. On failure the list
    // is emptied and noMore cleared, and the finally block resets all three loading flags.
    fun loadFirstPage(showLoading: Boolean = false, markRefreshing: Boolean = false) {
        if (isLoading || loadingMore) {
            if (markRefreshing) isRefreshing = false
            return
        }
        isLoading = true
        if (markRefreshing) isRefreshing = true
        if (showLoading) {
            Uni.showLoading()
        }
            scope.launch {
            try {
                val result: StockBillListResult = withContext(Dispatchers.IO) {
                    bookStockBillService.getStockList(
                        pageIndex = 1,
                        pageSize = STOCK_PAGE_SIZE,
                        ids = requestIds()
                    )
                }
                billList = result.list
                // A short page also ends paging: with pageSize 20, receiving 13 bills sets noMore
                // even if lastPage is false.
                noMore = result.lastPage || result.list.size < result.pageSize
            } catch (throwable: Throwable) {
                logger.error("[AdjustPriceStock] loadFirstPage error", throwable.message)
                billList = emptyList()
                noMore = false
            } finally {
                isLoading = false
                isRefreshing = false
                loadingMore = false
                if (showLoading) {
                    Uni.hideLoading()
                }
            }
        }
    }

    // The next page is loaded count / page size + 1, so 40 loaded bills request page 3. A failure
    // only logs and leaves noMore unchanged, so a later scroll near the bottom retries the same
    // page.
    fun loadMore() {
        if (isLoading || isRefreshing || loadingMore || noMore) {
            return
        }
        val nextPage = billList.size / STOCK_PAGE_SIZE + 1
        loadingMore = true
        scope.launch {
            try {
                val result: StockBillListResult = withContext(Dispatchers.IO) {
                    bookStockBillService.getStockList(
                        pageIndex = nextPage,
                        pageSize = STOCK_PAGE_SIZE,
                        ids = requestIds()
                    )
                }
                // An empty page leaves the list untouched; the following line then sets noMore,
                // since zero is below any positive page size.
                if (result.list.isNotEmpty()) {
                    billList = billList + result.list
                }
                noMore = result.lastPage || result.list.size < result.pageSize
            } catch (throwable: Throwable) {
                logger.error("[AdjustPriceStock] loadMore error", throwable.message)
            } finally {
                loadingMore = false
            }
        }
    }

    // Re-syncs the selection whenever ids or filterByIds change. In filtered mode it suspends
    // until no load is in flight, because loadFirstPage would otherwise return without fetching
    // the new id set. A key change cancels that wait and starts over.
    LaunchedEffect(ids, filterByIds) {
        selectedIds = normalizeStockIds(ids)
        if (filterByIds) {
            snapshotFlow { isLoading || loadingMore }.first { !it }
            loadFirstPage()
        }
    }

    // Also runs on first composition and gives the initial load in unfiltered mode; in filtered
    // mode the ids/filterByIds effect does the loading instead.
    LaunchedEffect(reloadSignal) {
        Uni.hideKeyboard()
        if (!filterByIds) {
            loadFirstPage()
        }
    }

    // Watches scroll position and layout; distinctUntilChanged drops repeated snapshots so
    // loadMore is not retried on every frame.
    LaunchedEffect(listState) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            StockScrollSnapshot(
                firstVisibleIndex = listState.firstVisibleItemIndex,
                firstVisibleOffset = listState.firstVisibleItemScrollOffset,
                lastVisibleIndex = lastVisibleIndex,
                totalCount = layoutInfo.totalItemsCount
            )
        }.distinctUntilChanged().collect { snapshot ->
            showGoTop = snapshot.firstVisibleIndex > 0 || snapshot.firstVisibleOffset > GO_TOP_THRESHOLD_PX
            // totalCount includes the two trailing footer items. With 22 bills the total is 24, so
            // the list counts as near the bottom once index 21 is visible.
            val nearBottom = snapshot.lastVisibleIndex >= snapshot.totalCount - 3 && snapshot.totalCount > 0
            if (nearBottom && !isRefreshing && !loadingMore && !isLoading) {
                loadMore()
            }
        }
    }

    // Registered once for the component's lifetime and removed on dispose. Only
    // "book.stock.reload" shows the blocking loading overlay; the other two reload quietly.
    DisposableEffect(Unit) {
        val reloadId = EventUtil.on("book.stock.reload") {
            loadFirstPage(showLoading = true)
        }
        val refreshId = EventUtil.on("book.stock.refresh") {
            loadFirstPage()
        }
        val billRefreshId = EventUtil.on("book.stock.bill.refresh") {
            loadFirstPage()
        }
        onDispose {
            EventUtil.off(reloadId)
            EventUtil.off(refreshId)
            EventUtil.off(billRefreshId)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The filter bar is left out in read-only mode; its car type is the most common type
            // among the loaded bills.
            if (!readOnly) {
                StockFilter(
                    carType = resolveStockCarType(billList),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(id = R.color.color_FFFFFF)),
                    onNavigate = { route, args -> currentOnNavigate(route, args.orEmpty()) },
                    onShowDatePickerBoth = { config -> datePickerConfig = config },
                    onShowLabelPicker = { controller.open(it) }
                )
            }
            // weight(1f) makes the refresher take the height left below the filter bar.
            Refresher(
                refreshing = isRefreshing,
                onRefresh = { loadFirstPage(markRefreshing = true) },
                modifier = Modifier.weight(1f)
            ) {
                // While the list is empty the LazyColumn is not composed, so the scroll watcher
                // sees zero items and triggers no loadMore. A spinner shows during loading,
                // otherwise the empty image and text.
                if (billList.isEmpty()) {
                    StockEmptyState(isLoading = isLoading, modifier = Modifier.fillMaxSize())
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState
                    ) {
                        // The key mixes the position with bill fields. Rows stay distinct even
                        // when two bills share an id, but a bill's key changes whenever its
                        // position does.
                        itemsIndexed(
                            items = billList,
                            key = { index, bill -> bill.stockRenderKey(index) }
                        ) { index, bill ->
                            val checked = bill.billId in selectedIds
                            // Read-only rows open the bill's details; otherwise a tap toggles the
                            // selection.
                            if (readOnly) {
                                BillItem(
                                    item = bill,
                                    index = index,
                                    status = bill.saleStatus.ifBlank { "库存" },
                                    memberRole = bill.bookRole.ifBlank { bookManagerService.getBook().bookRole.ifBlank { "成员" } },
                                    onItemClick = { openBillDetails(bill) }
                                )
                            } else {
                                StockSelectableItem(
                                    bill = bill,
                                    index = index,
                                    selected = checked,
                                    onClick = { toggleBill(bill) }
                                )
                            }
                        }
                        // Footer keys are fixed strings, so they cannot collide with bill keys,
                        // which always contain underscores.
                        item(key = "stock_load_more") {
                            LoadMore(
                                loading = loadingMore,
                                showNoMore = noMore,
                                loadingText = currentLoadingText(),
                                bottomMarginOverride = 0f
                            )
                        }
                        // Leaves room under the last row for the go-to-top button and the keyboard
                        // safe area.
                        item(key = "stock_bottom_space") {
                            Spacer(modifier = Modifier.height(keyboardSafeAreaBottom + 80.dp))
                        }
                    }
                }
            }
        }

        // Tapping the button launches an animated scroll back to the first item.
        if (showGoTop && billList.isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = 12.dp,
                        bottom = keyboardSafeAreaBottom + 70.dp
                    )
                    .size(43.dp)
                    .clip(CircleShape)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .clickable { scope.launch { listState.animateScrollToItem(0) } },
                contentScale = ContentScale.Fit
            )
        }

        // Both callbacks forward to the config before clearing it, which removes the picker from
        // composition.
        if (!readOnly) {
            datePickerConfig?.let { config ->
                DatePickerBoth(
                    dateTypeOptions = config.dateTypeOptions,
                    dateTypeConfigList = config.dateTypeConfigList,
                    dateType = config.dateType,
                    startYear = config.startYear,
                    endYear = config.endYear,
                    initialStartDate = config.initialStartDate,
                    initialEndDate = config.initialEndDate,
                    initialActiveDateField = config.initialActiveDateField,
                    supportAvoidance = config.supportAvoidance,
                    onConfirm = { result: DatePickerBothResult ->
                        config.onConfirm(result)
                        datePickerConfig = null
                    },
                    onHide = {
                        config.onHide()
                        datePickerConfig = null
                    }
                )
            }
        }

        if (!readOnly) {
            LabelPicker(controller = controller)
        }
    }
}

/**
 * With showToggle, the row is a StockItem with the status fixed to "库存" and a toggle icon drawn
 * over its top-end corner. Without it, the row is a plain BillItem. The row and the icon both call
 * onClick, and a blank member role falls back to the book's role, then to "成员".
 */
@Composable
private fun StockSelectableItem(
    bill: Bill,
    index: Int,
    selected: Boolean,
    showToggle: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopEnd
    ) {
        if (showToggle) {
            StockItem(
                item = bill,
                index = index,
                status = "库存",
                memberRole = bill.bookRole.ifBlank { bookManagerService.getBook().bookRole.ifBlank { "成员" } },
                selected = selected,
                modifier = Modifier.fillMaxWidth(),
                onItemClick = { onClick() }
            )
        } else {
            BillItem(
                item = bill,
                index = index,
                status = bill.saleStatus.ifBlank { "库存" },
                memberRole = bill.bookRole.ifBlank { bookManagerService.getBook().bookRole.ifBlank { "成员" } },
                modifier = Modifier.fillMaxWidth(),
                onItemClick = { onClick() }
            )
        }

        if (showToggle) {
            Image(
                painter = painterResource(id = if (selected) R.drawable.toggle_red else R.drawable.toggle_gray),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 42.dp, end = 30.dp)
                    .size(22.dp)
                    .clickable(onClick = onClick)
            )
        }
    }
}

/**
 * Shows a small spinner while loading, and otherwise a no-data image with text whose size comes
 * from displayService.
 */
@Composable
private fun StockEmptyState(
    isLoading: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 90.dp)
                    .size(28.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                strokeWidth = 2.dp
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 60.dp)
                    .size(140.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "暂无库存车辆",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_DCDCDC),
                fontSize = displayService.getFontSize(15f).sp
            )
        }
    }
}

/**
 * Keeps positive ids in first-seen order and drops unparsable and duplicate ones. For example, [3,
 * "7", "x", 0, 3L, -2] becomes [3, 7]. Number.toLong truncates, so 4.9 becomes 4.
 */
private fun normalizeStockIds(ids: List<Any>): List<Long> = ids.mapNotNull { item ->
    when (item) {
        is Number -> item.toLong()
        is String -> item.toLongOrNull()
        else -> null
    }
}.filter { it > 0 }.distinct()

/**
 * The click flag is encoded as "1" or "0" so a change in it changes the key.
 */
private fun Bill.stockRenderKey(index: Int): String {
    val click = if (click) "1" else "0"
    return "${bookId}_${billId}_${index}_${carVIN}_${licenseNumber}_${carSystem}_$click"
}

/**
 * Any car type other than the two named ones counts as private. Ties go to 私家车, then to 卡车货车:
 * private 3, truck 3, scooter 2 gives 私家车, and private 1, truck 4, scooter 3 gives 卡车货车. An empty
 * list gives 私家车.
 */
private fun resolveStockCarType(list: List<Bill>): String {
    var private = 0
    var truck = 0
    var scooter = 0
    for (bill in list) {
        when (bill.carType) {
            "卡车货车" -> truck += 1
            "摩托车" -> scooter += 1
            else -> private += 1
        }
    }
    var current = private
    var type = "私家车"
    if (truck > current) {
        current = truck
        type = "卡车货车"
    }
    if (scooter > current) {
        type = "摩托车"
    }
    return type
}
