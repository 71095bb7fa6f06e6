/*
 * Lists the user's orders of one purchase kind, ten per page, with a date header at each change of
 * day and a card per order that opens the order page. All list state is keyed by user and kind,
 * and PaymentRecordsPageCache holds a snapshot per key that is read on entry and saved before a
 * record opens, so coming back restores the list and its position. recordsPageLoadRecords reads a
 * page off the main thread and either replaces or appends, and scrolling to the last row asks for
 * the next one. Events about the user, book set or book reset the list, and a route-finished event
 * clears the pressed card.
 */
package cn.valrorio.payment.pages.payment.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The recharge records of one kind of purchase (route param title: 短信, 合同 ...; the SMS page's header names its
 * kind by type sms, the contract page by tab contracts, the maintain package page names none): the user's orders of
 * that kind, newest first, a page at a time, under a header for each day. A record opens the order details.
 */
@Composable
fun PaymentRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val title = remember(params) { recordsTitle(params) }
    // Held in state so reload can change it; a new id changes cacheKey below, which rebuilds every
    // state keyed by it.
    val runtimeUserId = remember { mutableStateOf(userService.getRuntimeUserId()) }
    // There is one key per user and kind, for example payment.records.42.短信 for user 42's SMS
    // orders.
    val cacheKey = remember(title, runtimeUserId.value) { "payment.records.${runtimeUserId.value}.$title" }
    // Coming back from a record, the page shows the list and position it left while it loads afresh.
    val cached = remember(cacheKey) { PaymentRecordsPageCache.read(cacheKey) }
    // Each state starts from this key's snapshot when there is one, else from an empty list on
    // page 1, not last and not loaded; isLoading always starts false.
    val recordsList = remember(cacheKey) { mutableStateOf(cached?.records ?: emptyList()) }
    val pageNum = remember(cacheKey) { mutableIntStateOf(cached?.pageNum ?: 1) }
    val isLastPage = remember(cacheKey) { mutableStateOf(cached?.isLastPage ?: false) }
    val loaded = remember(cacheKey) { mutableStateOf(cached?.loaded ?: false) }
    val isLoading = remember(cacheKey) { mutableStateOf(false) }
    // rememberLazyListState uses these start values only when first composed. A later key change
    // keeps the same list state, so reload scrolls to the top itself for a new user.
    val listState = rememberLazyListState(cached?.firstVisibleItemIndex ?: 0, cached?.firstVisibleItemScrollOffset ?: 0)
    // These two are not keyed by cacheKey, so an opening record stays guarded across a user
    // change. The id is 0 while no record is opening.
    val navigationTransitionRequestId = remember { mutableLongStateOf(0L) }
    val navigationPressedRecordKey = remember { mutableStateOf("") }
    // A new task per key makes the effect below run again, and that is how a user change reloads.
    val loadTask = remember(cacheKey) {
        RecordsPageLoadTask(cacheKey, isLoading, isLastPage, recordsList, pageNum, loaded, title)
    }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val pressedBackground = colorResource(R.color.color_DCDCDC)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val invoiceProgressColor = colorResource(R.color.color_1890FF)

    LaunchedEffect(loadTask) { loadTask.invoke() }
    // Every change of the first visible row or its offset goes to a collector made for this key.
    LaunchedEffect(listState, cacheKey) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(RecordsPageScrollCollector<PaymentRecordItem>(cacheKey))
    }
    // The next page is asked for once the last row shows.
    LaunchedEffect(listState, loadTask) {
        // The index is -1 when nothing is visible. With ten rows, seeing index 9 asks for page
        // pageNum + 1; the isLoading and isLastPage checks in recordsPageLoadRecords drop repeats.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }.collect { last ->
            if (last >= 0 && last == recordsList.value.size - 1) {
                recordsPageLoadRecords(cacheKey, isLoading, isLastPage, recordsList, pageNum, loaded, title, isLoadMore = true)
            }
        }
    }
    // Subscriptions are made per key and handed, with the book listener's cancel function, to
    // RecordsPageDisposableEffect, whose result is this effect's dispose step.
    DisposableEffect(cacheKey) {
        // Another user, book or finance book: the list is read again from the top.
        val reload: (Any?) -> Unit = {
            val userId = userService.getRuntimeUserId()
            if (userId != runtimeUserId.value) {
                // Another user: the page's key changes and its list is read again under that user's key.
                runtimeUserId.value = userId
                // Only the scroll is done here; the key change rebuilds the states and the load
                // task.
                scope.launch { listState.scrollToItem(0) }
            } else {
                // For the same user, the list scrolls to the top and then the first page is read
                // again, in that order, in one coroutine.
                scope.launch {
                    RecordsPageScrollToTopTask(listState, cacheKey).invoke()
                    loadTask.invoke()
                }
            }
        }
        val userInfoSubscriptionId = EventUtil.on("user.info.updated", reload)
        val booksetReloadSubscriptionId = EventUtil.on("bookset.reload", reload)
        val booksetSwitchSubscriptionId = EventUtil.on("bookset.switch", reload)
        // The opened record's route has settled: its card is no longer drawn pressed and another one may be opened.
        val routeTransitionSubscriptionId = EventUtil.on("main.routeTransition.finished") { payload ->
            val requestId = payload.asMap()?.get("__routeTransitionRequestId").asText()
            // The id travels back as text, so it is compared with the stored id's string form;
            // events for other requests are ignored.
            if (requestId == navigationTransitionRequestId.longValue.toString()) {
                navigationPressedRecordKey.value = ""
                navigationTransitionRequestId.longValue = 0L
            }
        }
        // The book's argument is passed on, and reload does not use it.
        val cancelBookChangeListener = bookManagerService.onBookChange { reload(it) }
        RecordsPageDisposableEffect(
            userInfoSubscriptionId = userInfoSubscriptionId,
            booksetReloadSubscriptionId = booksetReloadSubscriptionId,
            booksetSwitchSubscriptionId = booksetSwitchSubscriptionId,
            routeTransitionSubscriptionId = routeTransitionSubscriptionId,
            cancelBookChangeListener = cancelBookChangeListener,
            cacheKey = cacheKey,
            listState = listState,
            recordsList = recordsList,
            pageNum = pageNum,
            isLastPage = isLastPage,
            loaded = loaded,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "充值记录", onBackClick = onBack)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Read once per composition, so the count, keys and rows below all see one list.
            val items = recordsList.value
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 15.dp, vertical = 10.dp)
            ) {
                // Built each time the list content is composed, it bundles the colours, states and
                // callbacks each row needs.
                val content = RecordsPageItemContent(
                    items = items,
                    primaryTextColor = primaryTextColor,
                    recordsList = recordsList,
                    cardBackground = cardBackground,
                    pressedBackground = pressedBackground,
                    secondaryTextColor = secondaryTextColor,
                    priceColor = RecordsRed,
                    invoiceProgressColor = invoiceProgressColor,
                    navigationTransitionRequestId = navigationTransitionRequestId,
                    cacheKey = cacheKey,
                    pageNum = pageNum,
                    isLastPage = isLastPage,
                    loaded = loaded,
                    listState = listState,
                    navigationPressedRecordKey = navigationPressedRecordKey,
                    coroutineScope = scope,
                    onNavigate = onNavigate
                )
                // Keys come from pressKey, so a row's key matches the key stored when its card is
                // pressed.
                items(
                    count = items.size,
                    key = RecordsPageItemKeyFunction({ index, item -> pressKey(item, index) }, items),
                    contentType = RecordsPageItemNullKey(items)
                ) { index ->
                    with(content) { invoke(index) }
                }
            }
            // This needs loaded, so the empty text stays hidden until a page has been read for
            // this key, whether now or before leaving.
            if (loaded.value && items.isEmpty()) {
                Text(
                    text = "暂无记录",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 60.dp),
                    color = secondaryTextColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        }
    }
}

/**
 * A new day's header above the row: the first row, or a row of another day than the one above it.
 */
internal fun shouldShowDateHeader(records: List<PaymentRecordItem>, index: Int): Boolean =
    index == 0 || records.getOrNull(index - 1)?.date != records.getOrNull(index)?.date

/**
 * A bold day label placed above that day's first card.
 */
@Composable
internal fun RecordDateHeader(date: String, color: Color) {
    Text(
        text = date,
        modifier = Modifier.padding(start = 5.dp, top = 10.dp, bottom = 8.dp),
        color = color,
        fontSize = displayService.getFontSize(14f).sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The row's key, also the key of the card drawn pressed while its record opens.
 */
internal fun pressKey(item: PaymentRecordItem, index: Int): String = "${item.id}#$index"

/**
 * The background follows pressed. clickable sits inside the clip, so the touch feedback keeps the
 * rounded corners, and before the inner padding, so the whole card takes taps.
 */
@Composable
internal fun RecordCard(
    item: PaymentRecordItem,
    cardBackground: Color,
    pressedBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    priceColor: Color,
    invoiceProgressColor: Color,
    pressed: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (pressed) pressedBackground else cardBackground)
            .clickable(onClick = onClick)
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // With no body, the card starts at the order number row.
        if (item.body.isNotBlank()) {
            Text(text = item.body, color = primaryTextColor, fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = item.orderNumber, color = primaryTextColor, fontSize = displayService.getFontSize(14f).sp)
            // A blank amount shows as ¥ 0.00.
            Text(text = "¥ ${item.totalAmount.ifBlank { "0.00" }}", color = priceColor, fontSize = displayService.getFontSize(15f).sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = item.createTime, color = secondaryTextColor, fontSize = displayService.getFontSize(13f).sp)
            Text(text = item.status, color = invoiceProgressColor, fontSize = displayService.getFontSize(13f).sp)
        }
    }
}

/**
 * Opens the record's order details; the list and its position are kept for the way back. Taps wait while a record
 * is opening (until its route reports its transition finished).
 */
internal fun recordsPageOpenRecord(
    scope: CoroutineScope,
    navigationTransitionRequestId: MutableLongState,
    cacheKey: String,
    listState: LazyListState,
    recordsList: MutableState<List<PaymentRecordItem>>,
    pageNum: MutableIntState,
    isLastPage: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    navigationPressedRecordKey: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    item: PaymentRecordItem,
    index: Int,
) {
    // A nonzero id means a record is still opening, so further taps do nothing until the
    // route-finished event resets it to 0.
    if (navigationTransitionRequestId.longValue != 0L) return
    // This id is echoed back in the route params, and the route-finished handler compares it to
    // end this opening.
    val requestId = System.nanoTime()
    navigationTransitionRequestId.longValue = requestId
    // Marks this card pressed until the transition ends.
    navigationPressedRecordKey.value = pressKey(item, index)
    // Saved before navigating, so the way back finds the list, page, flags and scroll position.
    recordsPageSavePageCache(cacheKey, listState, recordsList, pageNum, isLastPage, loaded)
    scope.launch {
        // The pressed card is drawn once before the page leaves.
        withFrameNanos { }
        // The order page reads params["order"] into a FapiaoItem, so the map uses that class's
        // keys.
        onNavigate(ORDER_ROUTE, mapOf("order" to item.toOrderRouteMap(), "__routeTransitionRequestId" to requestId))
    }
}

/**
 * Reads the first page (or, with isLoadMore, the next one while there is one) of the user's orders of the title's
 * kind; one request at a time.
 */
internal suspend fun recordsPageLoadRecords(
    cacheKey: String,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    recordsList: MutableState<List<PaymentRecordItem>>,
    pageNum: MutableIntState,
    loaded: MutableState<Boolean>,
    title: String,
    isLoadMore: Boolean,
) {
    // A title without a module returns before isLoading is set, so no request is made and loaded
    // stays as it was.
    val module = RECORD_MODULES[title] ?: return
    // Only one request runs at a time. Load-more also stops once the last page is reached, while a
    // first-page load still runs.
    if (isLoading.value || (isLoadMore && isLastPage.value)) return
    isLoading.value = true
    // For example, with page 2 shown, a load-more asks for page 3, and a refresh always asks for
    // page 1.
    val page = if (isLoadMore) pageNum.intValue + 1 else 1
    try {
        // A null reply returns without changing the list, and the finally block still clears
        // isLoading.
        val data = withContext(Dispatchers.IO) { paymentService.getOrders(module, page, RECORDS_PAGE_SIZE) } ?: return
        val next = data["list"].asMapList().map { PaymentRecordItem(it) }
        // A refresh drops pages read earlier, and pageNum goes back to 1 below.
        recordsList.value = if (isLoadMore) recordsList.value + next else next
        pageNum.intValue = page
        // The flag is read from pageInfo when the reply has one, else from the reply itself.
        isLastPage.value = (data["pageInfo"].asMap() ?: data)["lastPage"].asBool(true)
        loaded.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[PaymentRecordsPage] load error", e.message)
    } finally {
        // Always cleared, so a failed or empty reply never blocks later loads.
        isLoading.value = false
    }
}

/**
 * Stores both halves of the snapshot: first the list with its paging, then the scroll position.
 */
internal fun recordsPageSavePageCache(
    cacheKey: String,
    listState: LazyListState,
    recordsList: MutableState<List<PaymentRecordItem>>,
    pageNum: MutableIntState,
    isLastPage: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    PaymentRecordsPageCache.save(cacheKey, recordsList.value, pageNum.intValue, isLastPage.value, loaded.value)
    PaymentRecordsPageCache.updateScroll(cacheKey, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
}

/**
 * What a page restores on entry; the defaults match a page that was never read.
 */
internal data class PaymentRecordsPageSnapshot(
    val records: List<PaymentRecordItem> = emptyList(),
    val pageNum: Int = 1,
    val isLastPage: Boolean = false,
    val loaded: Boolean = false,
    val firstVisibleItemIndex: Int = 0,
    val firstVisibleItemScrollOffset: Int = 0,
)

/**
 * The records pages' lists and scroll positions, by page (user and title), for the way back from a record.
 */
internal object PaymentRecordsPageCache {
    /**
     * Shared across pages and keys, and every access locks this map.
     */
    private val snapshots = HashMap<String, PaymentRecordsPageSnapshot>()

    fun read(key: String): PaymentRecordsPageSnapshot? = synchronized(snapshots) { snapshots[key] }

    /**
     * Merges into the key's snapshot and keeps its scroll position; updateScroll likewise keeps
     * the list.
     */
    fun save(key: String, records: List<PaymentRecordItem>, pageNum: Int, isLastPage: Boolean, loaded: Boolean) =
        synchronized(snapshots) {
            snapshots[key] = (snapshots[key] ?: PaymentRecordsPageSnapshot())
                .copy(records = records, pageNum = pageNum, isLastPage = isLastPage, loaded = loaded)
        }

    fun updateScroll(key: String, firstVisibleItemIndex: Int, firstVisibleItemScrollOffset: Int) =
        synchronized(snapshots) {
            snapshots[key] = (snapshots[key] ?: PaymentRecordsPageSnapshot())
                .copy(firstVisibleItemIndex = firstVisibleItemIndex, firstVisibleItemScrollOffset = firstVisibleItemScrollOffset)
        }
}

/**
 * The kind the callers name: the title, else the SMS page header's type sms or the contract page's tab contracts;
 * the maintain package page (出险理赔查询包) sends nothing.
 */
private fun recordsTitle(params: Map<String, Any?>): String = params["title"].asText().ifBlank {
    // A nonblank title wins. Otherwise type sms gives 短信, tab contracts gives 合同, and anything
    // else gives 出险理赔.
    when {
        params["type"].asText() == "sms" -> "短信"
        params["tab"].asText() == "contracts" -> "合同"
        else -> "出险理赔"
    }
}

// Each kind's orders are the ones its module's unified order made (smsBuy/unified/order ...).
private val RECORD_MODULES = mapOf("短信" to "smsBuy", "合同" to "contractBuy", "出险理赔" to "maintainBuy")

/**
 * The size of each page asked from getOrders.
 */
private const val RECORDS_PAGE_SIZE = 10

/**
 * The route opened for a record; its params carry the order map and the request id.
 */
private const val ORDER_ROUTE = "pages/payment/order/order"

/**
 * The colour of each card's amount.
 */
private val RecordsRed = Color(0xFFC40000)

private val logger = Logger("PaymentRecordsPage")
