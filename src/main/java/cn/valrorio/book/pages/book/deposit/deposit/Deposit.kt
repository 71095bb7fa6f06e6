/*
 * Shows one book's deposit orders in a paged list, with pull-to-refresh and automatic loading of
 * the next page as the user nears the end. The two entry composables forward to
 * CashbookDepositPage. That page resolves a book id, loads page 1 through loadData(true) and adds
 * later pages through loadData(false); the isLoading, isLoadingMore and isLastPage flags, kept in
 * Compose state, guard both paths. Tapping a card marks it read locally, sends a read mark on the
 * IO dispatcher and navigates with the order flattened into a map. The helpers at the end turn
 * loose maps or JSON objects into typed values and tolerate missing keys and mixed value types.
 */
package cn.valrorio.book.pages.book.deposit.deposit

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds nothing of its own; the params and both callbacks pass straight to CashbookDepositPage.
 */
@Composable
fun BookDepositDepositDepositPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookDepositPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Component: 订金账单
 */
@Composable
fun BookDepositDepositPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookDepositPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * All list state is held in remember, so it lasts only while this composable stays in composition;
 * a new composition starts again at page 1 with an empty list.
 */
@Composable
fun CashbookDepositPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Click lambdas built in earlier compositions read this holder, so they call the newest
    // onNavigate rather than the one captured when they were created.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    var orderList by remember { mutableStateOf<List<DepositOrderItem>>(emptyList()) }
    // This is only a starting value; the params effect below resolves the id again and reloads
    // only when it differs.
    var bookId by remember { mutableStateOf(resolveDepositBookId(params)) }
    // One-based number of the last page requested; load-more raises it before the request and
    // lowers it again on any failure.
    var pageIndex by remember { mutableIntStateOf(1) }
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var isLastPage by remember { mutableStateOf(false) }
    // Makes the first run of the params effect load even when the resolved id already equals
    // bookId.
    var initialized by remember { mutableStateOf(false) }

    // Refresh resets paging to page 1 and replaces the list, while load-more requests the next
    // page and merges it. A refresh is skipped while isLoading is set. Load-more is skipped while
    // either kind of load runs or after the last page has been reached.
    suspend fun loadData(refresh: Boolean) {
        if (refresh) {
            if (isLoading) return
            isLoading = true
            isRefreshing = true
            isLoadingMore = false
            isLastPage = false
            pageIndex = 1
            // Only a refresh shows the blocking loading dialog; load-more signals progress through
            // the footer text.
            Uni.showLoading("加载中...")
        } else {
            if (isLoading || isLoadingMore || isLastPage) return
            isLoadingMore = true
            // Raised before the request, so a trigger that arrives during the call is stopped by
            // isLoadingMore; from page 2 the request asks for page 3.
            pageIndex += 1
        }

        // Captured once, so the request uses the page fixed at call time even if pageIndex changes
        // while this call is suspended.
        val targetPage = pageIndex
        try {
            // A failed load-more rolls the page back, for example from 3 to 2; coerceAtLeast keeps
            // it at 1 or more.
            if (bookId <= 0 || userService.getUser().userId <= 0) {
                if (!refresh) pageIndex = (pageIndex - 1).coerceAtLeast(1)
                Uni.showFailToast("账本参数异常")
                return
            }

            // The request runs on the IO dispatcher, and the state writes after it run back in the
            // calling scope.
            val result = withContext(Dispatchers.IO) {
                depositService.getDepositList(bookId, targetPage, PAGE_SIZE)
            }

            // Any status other than 200 counts as a failure; the server message is shown unless it
            // is blank.
            if (result.status != 200) {
                if (!refresh) pageIndex = (pageIndex - 1).coerceAtLeast(1)
                Uni.showFailToast(result.msg.ifBlank { "加载失败，请稍后重试" })
                return
            }

            // Refresh replaces the list; load-more merges by id, so an order that shows up again
            // on a later page is updated in place instead of appearing twice.
            orderList = if (refresh) result.list else mergeDepositOrders(orderList, result.list)
            isLastPage = result.isLastPage
        } catch (e: CancellationException) {
            if (!refresh) pageIndex = (pageIndex - 1).coerceAtLeast(1)
            throw e
        } catch (e: Exception) {
            depositLogger.error("[DepositPage] loadData error", e.message)
            if (!refresh) pageIndex = (pageIndex - 1).coerceAtLeast(1)
            Uni.showFailToast("网络异常，请稍候再试")
        } finally {
            if (refresh) {
                isLoading = false
                isRefreshing = false
                Uni.hideLoading()
            }
            isLoadingMore = false
        }
    }

    // Does nothing for an index outside the list or an order id of 0 or less. Only a "未读" order is
    // replaced by a copy set to "已读", so its dot disappears at once. The read mark is sent for
    // every tapped order without waiting for it, and navigation follows immediately.
    fun handleOrderClick(index: Int) {
        val order = orderList.getOrNull(index) ?: return
        if (order.id <= 0) return
        if (order.status == "未读") {
            orderList = orderList.toMutableList().apply {
                set(index, order.copy(status = "已读"))
            }
        }
        scope.launch(Dispatchers.IO) {
            depositService.markRead(order.id)
        }
        currentOnNavigate.value.invoke(
            DEPOSIT_ORDER_ROUTE,
            mapOf("order" to order.toRouteMap())
        )
    }

    // Runs on first composition and whenever params changes. An id of 0 or less shows a toast and
    // calls onBack. Otherwise a refresh runs only on the first run or when the book id has
    // changed.
    LaunchedEffect(params) {
        val nextBookId = resolveDepositBookId(params)
        if (nextBookId <= 0) {
            Uni.showFailToast("账本参数异常")
            onBack()
            return@LaunchedEffect
        }

        val changed = bookId != nextBookId
        bookId = nextBookId
        if (!initialized || changed) {
            initialized = true
            loadData(true)
        }
    }

    // Restarts when the list size or a loading flag changes, so the collector reads current
    // values. It follows the index of the last visible row and asks for more when that index
    // reaches the second-last order; with 10 orders, index 8 or 9 triggers a load of page 2.
    LaunchedEffect(
        listState,
        orderList.size,
        isLastPage,
        isLoading,
        isLoadingMore
    ) {
        // distinctUntilChanged ignores scrolling that leaves the same last row visible, and
        // collectLatest drops checks that a newer index has superseded.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collectLatest { lastVisibleIndex ->
                if (lastVisibleIndex < 0) return@collectLatest
                if (orderList.isEmpty() || isLastPage || isLoading || isLoadingMore || isRefreshing) return@collectLatest
                if (lastVisibleIndex >= orderList.size - 2) {
                    // Launched in the page scope rather than inside this effect, so the load is
                    // not cancelled when the effect restarts after isLoadingMore turns true.
                    scope.launch { loadData(false) }
                }
            }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "订金账单"
            ,onBackClick = onBack
        )

        // Pull-to-refresh reloads page 1; if a refresh is already running, the isLoading guard
        // makes this do nothing.
        Refresher(
            refreshing = isRefreshing,
            onRefresh = { scope.launch { loadData(true) } },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // An empty list shows a spinner while loading and the no-data view otherwise, so the
            // LazyColumn and listState exist only once orders are present.
            if (orderList.isEmpty()) {
                DepositEmptyState(isLoading = isLoading)
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.color_F0F0F0))
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keyed by id, which mergeDepositOrders keeps unique; the index given to the
                    // click handler is the row's position in orderList at composition.
                    itemsIndexed(orderList, key = { _, item -> item.id }) { index, item ->
                        DepositOrderCard(item = item, onTap = { handleOrderClick(index) })
                    }

                    // The footer row is added only when the text is not blank, that is, while
                    // loading more or after the last page once orders are shown.
                    depositLoadMoreText(isLoadingMore, isLastPage, orderList.isNotEmpty()).takeIf { it.isNotBlank() }?.let { text ->
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(44.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = text,
                                    color = colorResource(R.color.color_C4C4C4),
                                    fontSize = displayService.getFontSize(13f).sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the payer's portrait, name and phone, the paid deposit, the vehicle text and an arrow.
 * Blank fields fall back to fixed placeholder text, and a blank fee is shown as 0.
 */
@Composable
private fun DepositOrderCard(item: DepositOrderItem, onTap: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onTap() },
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DepositPortrait(url = item.payPortrait)
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = item.payName.ifBlank { "未知付款人" },
                            color = colorResource(R.color.color_000000),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Text(
                            text = item.payPhone.ifBlank { "暂无手机号" },
                            modifier = Modifier.padding(top = 2.dp),
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(12f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }

                Text(
                    text = "已付订金${item.totalFee.ifBlank { "0" }}元",
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorResource(R.color.color_C40000),
                    fontSize = displayService.getFontSize(13f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.bill.carSystem.ifBlank { "车辆信息待完善" },
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(13f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Image(
                    painter = painterResource(R.drawable.arrow_black),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(width = 6.dp, height = 10.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // Drawn after the Column in the same Box, so the red dot sits over the card's top-right
        // corner for "未读" orders.
        if (item.status == "未读") {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 8.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.color_C40000))
            )
        }
    }
}

/**
 * A 35dp background image with a 32dp circular avatar on top; a blank url becomes null, so the
 * fallback portrait is shown instead of a request.
 */
@Composable
private fun DepositPortrait(url: String) {
    Box(
        modifier = Modifier.size(35.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(35.dp),
            contentScale = ContentScale.Fit
        )
        AsyncImage(
            model = url.takeIf { it.isNotBlank() },
            contentDescription = null,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            fallback = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Spinner while the first load runs, otherwise the no-data image and message.
 */
@Composable
private fun DepositEmptyState(isLoading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.padding(top = 100.dp).size(32.dp),
                color = colorResource(R.color.color_C40000),
                strokeWidth = 2.dp
            )
        } else {
            Image(
                painter = painterResource(R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier.padding(top = 40.dp).size(125.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "暂无订金账单",
                modifier = Modifier.padding(top = 12.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}

/**
 * Takes the first positive id in this order: params "bookId", the book manager's current id, the
 * book service's id, and then the current book's bookId. Returns 0 when getBook() is null. For
 * example, a bookId of "0" or "abc" in params parses to 0 and falls through to the manager.
 */
private fun resolveDepositBookId(params: Map<String, Any?>): Long {
    return asLong(params["bookId"]).takeIf { it > 0 }
        ?: bookManagerService.getCurrentBookId().takeIf { it > 0 }
        ?: bookService.getBookId().takeIf { it > 0 }
        ?: bookService.getBook()?.bookId
        ?: 0L
}

/**
 * Reads code from "code" and falls back to "status" when "code" is missing or not numeric. The
 * list, condition and pageInfo come from "data", or else from "data.data". The last page is taken
 * from condition.isLastPage, then pageInfo.lastPage, then root isLastPage, and finally from a
 * short page: with pageSize 10, seven items means last. Orders with id 0 or less are dropped.
 */
internal fun Map<String, Any?>.toDepositListResult(pageSize: Int): DepositListResult {
    val root = this
    val code = asInt(root["code"], asInt(root["status"]))
    val data = root.mapValue("data") ?: emptyMap()
    val nestedData = data.mapValue("data")
    // ifEmpty means an empty top-level list also falls through to the nested one, not only a
    // missing one.
    val list = data.listValue("list").ifEmpty {
        nestedData?.listValue("list") ?: emptyList()
    }
    val condition = data.mapValue("condition")
        ?: nestedData?.mapValue("condition")
        ?: emptyMap()
    val pageInfo = data.mapValue("pageInfo")
        ?: nestedData?.mapValue("pageInfo")
        ?: emptyMap()
    val isLastPage = asBoolean(
        condition["isLastPage"],
        asBoolean(pageInfo["lastPage"], asBoolean(root["isLastPage"], list.size < pageSize))
    )

    return DepositListResult(
        status = code,
        msg = asString(root["msg"]),
        list = list.map { it.toDepositOrderItem() }.filter { it.id > 0 },
        isLastPage = isLastPage
    )
}

/**
 * Keeps the current order and, for each new item, replaces the entry with the same id or appends
 * it. Current ids [1, 2] merged with next [2, 3] give [1, new 2, 3].
 */
private fun mergeDepositOrders(
    current: List<DepositOrderItem>,
    next: List<DepositOrderItem>
): List<DepositOrderItem> {
    if (next.isEmpty()) return current
    val merged = current.toMutableList()
    next.forEach { item ->
        val index = merged.indexOfFirst { it.id == item.id }
        if (index >= 0) merged[index] = item else merged.add(item)
    }
    return merged
}

/**
 * Loading takes priority, "no more" needs data, and an empty string hides the footer.
 */
private fun depositLoadMoreText(isLoadingMore: Boolean, isLastPage: Boolean, hasData: Boolean): String {
    return when {
        isLoadingMore -> "正在拼命拉取..."
        isLastPage && hasData -> "-- 没有更多了 --"
        else -> ""
    }
}

/**
 * Input that is neither a Map nor a JSONObject yields a default DepositOrderItem, which the id
 * filter in toDepositListResult then drops.
 */
private fun Any?.toDepositOrderItem(): DepositOrderItem {
    val map = asMap(this) ?: return DepositOrderItem()
    return DepositOrderItem(
        id = asLong(map["id"]),
        status = asString(map["status"]),
        totalFee = asString(map["totalFee"]),
        payName = asString(map["payName"]),
        payPhone = asString(map["payPhone"]),
        payPortrait = asString(map["payPortrait"]),
        product = asString(map["product"]),
        orderNumber = asString(map["orderNumber"]),
        tradeNumber = asString(map["tradeNumber"]),
        tradeTime = asString(map["tradeTime"]),
        payType = asString(map["payType"]),
        mchName = asString(map["mchName"]),
        tradeStatus = asString(map["tradeStatus"]),
        bill = map["bill"].toDepositBillInfo()
    )
}

/**
 * Missing or non-map bill data yields a default DepositBillInfo, so item.bill is never null.
 */
private fun Any?.toDepositBillInfo(): DepositBillInfo {
    val map = asMap(this) ?: return DepositBillInfo()
    return DepositBillInfo(
        billId = asLong(map["billId"]),
        carSystem = asString(map["carSystem"]),
        img = asString(map["img"])
    )
}

/**
 * Uses the same keys that toDepositOrderItem reads, with bill nested as its own map, so the order
 * page gets the server's field names.
 */
private fun DepositOrderItem.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "status" to status,
        "totalFee" to totalFee,
        "payName" to payName,
        "payPhone" to payPhone,
        "payPortrait" to payPortrait,
        "product" to product,
        "orderNumber" to orderNumber,
        "tradeNumber" to tradeNumber,
        "tradeTime" to tradeTime,
        "payType" to payType,
        "mchName" to mchName,
        "tradeStatus" to tradeStatus,
        "bill" to mapOf(
            "billId" to bill.billId,
            "carSystem" to bill.carSystem,
            "img" to bill.img
        )
    )
}

/**
 * JSONObject.NULL is treated like null; every other value becomes its toString text.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> value.toString()
    }
}

/**
 * Numbers are truncated (12.9 becomes 12), strings must be whole integers ("12.5" gives the
 * default), and true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asLong, but results are narrowed to Int; toDepositListResult uses it for the
 * status code.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Non-zero numbers are true. A string is true only when it is "true" or "1"; any other string
 * gives false, not the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> defaultValue
    }
}

/**
 * A Map is cast without checking its keys. A JSONObject is copied key by key with opt, so JSON
 * nulls stay as JSONObject.NULL. Anything else gives null.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> buildMap {
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, value.opt(key))
            }
        }
        else -> null
    }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return asMap(this[key])
}

/**
 * A JSONArray is copied element by element with opt; any value that is neither a List nor a
 * JSONArray gives an empty list.
 */
private fun asList(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(value.opt(index))
            }
        }
        else -> emptyList()
    }
}

private fun Map<String, Any?>.listValue(key: String): List<Any?> {
    return asList(this[key])
}

/**
 * Route passed to onNavigate when an order card is tapped.
 */
private const val DEPOSIT_ORDER_ROUTE = "pages/book/deposit/order/order"
/**
 * Sent as the page size and also used by the short-page fallback for isLastPage.
 */
private const val PAGE_SIZE = 10
internal val depositLogger = Logger("DepositPage")
