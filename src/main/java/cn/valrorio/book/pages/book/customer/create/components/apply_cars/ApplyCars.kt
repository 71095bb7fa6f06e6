/*
 * Shows the cars submitted for one customer as a scrollable list, fetched from the server whenever
 * the customer's id changes, with a share-for-cars button below. Tapping a row starts a background
 * read request and navigates at once to the shop details route with the raw record. A long press
 * runs a chain before deleting the row on the server and locally: the book permission check, an
 * action sheet and a confirmation modal. ApplyCars creates the list, the loading flag, the
 * coroutine scope and the navigation callback, then passes these MutableState objects into plain
 * helper functions that write back into them. Records stay loosely typed maps, and the as* and to*
 * converters turn JSON objects, arrays, strings and numbers into Kotlin values before toShopCar
 * builds what ShopItem displays.
 */
package cn.valrorio.book.pages.book.customer.create.components.apply_cars

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume

import org.json.JSONArray
import org.json.JSONObject

/**
 * 客户投递车辆列表组件：点击查看详情，长按删除，底部提供分享找车入口。
 */
@Composable
fun ApplyCars(
    bookId: Long = 0L,
    customer: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CustomerApplyCars") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Click handlers read latestOnNavigate.value when they fire, so they call the newest callback
    // from the parent even if the lambdas were captured in an earlier composition.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Recomputed only when the customer map changes by equality. The result prefers "id" and falls
    // back to "customerId".
    val currentCustomerId = remember(customer) { customerId(customer) }
    // Both states are keyed on the customer id, so switching customers starts from an empty list
    // and a cleared flag instead of showing the previous customer's cars.
    val loading = remember(currentCustomerId) { mutableStateOf(false) }
    val list = remember(currentCustomerId) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }

    // When the id changes, the running load is cancelled and a new one starts. loadList rethrows
    // the cancellation, so no failure toast appears for the abandoned request.
    LaunchedEffect(currentCustomerId) {
        loadList(currentCustomerId, logger, list, loading)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // The long-press hint appears only when there is at least one row to press.
        if (list.value.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 10.dp, end = 15.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Text("长按车辆可删除", color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(12f).sp)
            }
        }

        // While loading, a placeholder replaces the rows, but the share button below stays
        // visible.
        if (loading.value) {
            LoadingText()
        } else {
            // The callbacks capture the index, not the item. openDetails and deleteItem re-read
            // list.value at that index when they run and return quietly if it is out of range.
            list.value.forEachIndexed { index, item ->
                ApplyCarItem(
                    item = item,
                    onClick = { openDetails(scope, list, logger, latestOnNavigate, index) },
                    onLongClick = { scope.launch { deleteItem(logger, list, bookId, index) } },
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (list.value.isEmpty()) 80.dp else 30.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .height(44.dp)
                    .border(1.dp, colorResource(R.color.color_EDEDED), RoundedCornerShape(22.dp))
                    .clip(RoundedCornerShape(22.dp))
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { openSharePage(bookId, customer, latestOnNavigate) },
                contentAlignment = Alignment.Center,
            ) {
                Text("分享找车", color = colorResource(R.color.color_272727), fontSize = displayService.getFontSize(14f).sp)
            }
        }
        // Leaves 90dp plus the system navigation bar inset, so the button can scroll clear of the
        // bottom edge.
        Spacer(modifier = Modifier.height(90.dp).navigationBarsPadding())
    }
}

/**
 * Fetches the submissions for a customer and replaces the list only on a 200 response. Any other
 * code keeps the current list and shows nothing.
 */
private suspend fun loadList(
    customerId: Long,
    logger: Logger,
    list: androidx.compose.runtime.MutableState<List<Map<String, Any?>>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    // A missing or non-positive id, for example a customer map with neither key, clears the list
    // without a request and never raises the loading flag.
    if (customerId <= 0L) {
        list.value = emptyList()
        return
    }
    loading.value = true
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_GET_BIDS, mapOf("id" to customerId))
        }
        if (responseCode(res) == 200) {
            list.value = asRecordList(res["data"])
        }
    } catch (e: Throwable) {
        // Cancellation must propagate so LaunchedEffect can stop the coroutine. Catching it here
        // would also show the failure toast on every customer switch.
        if (e is CancellationException) throw e
        logger.error("[CustomerApplyCars] loadList error", e.message ?: "")
        Uni.showFailToast("加载投递车辆失败，请稍后重试")
    } finally {
        // Runs on success, failure and cancellation, so the placeholder never stays up after the
        // request ends.
        loading.value = false
    }
}

/**
 * Resolves the book to check: a bookId of 0 or less falls back to bookService.bookId. Returns true
 * when bookService.overviewAuth accepts that id; otherwise it shows a toast and returns false so
 * the caller stops.
 */
private fun checkOverviewAuth(bookId: Long): Boolean {
    val authBookId = if (bookId > 0L) bookId else bookService.bookId
    if (bookService.overviewAuth(authBookId)) return true
    Uni.showToast("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    return false
}

/**
 * Posts the read request only for a record with a positive id whose readStatus is the unread
 * value, so rows already read cost no request. The response code is not inspected: a post that
 * completes marks the row locally, while an exception is only logged.
 */
private suspend fun readBids(
    logger: Logger,
    list: androidx.compose.runtime.MutableState<List<Map<String, Any?>>>,
    index: Int,
) {
    val item = list.value.getOrNull(index) ?: return
    val id = asLong(item["id"])
    if (id <= 0L || !isUnread(item)) return
    try {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_READ_BIDS, mapOf("id" to id))
        }
        // Marks only the row with the same id as read, as a new list, so Compose sees the state
        // change. The list may have been reloaded or shortened during the request, so the row is
        // matched by id rather than by index.
        list.value = list.value.map { currentItem ->
            if (asLong(currentItem["id"]) == id) currentItem + ("readStatus" to "已读") else currentItem
        }
        // Notifies listeners of this event name that the unread count has changed.
        EventUtil.fire("customer.bidsCount", emptyMap<String, Any?>())
    } catch (e: Throwable) {
        logger.error("[CustomerApplyCars] readBids error", e.message ?: "")
    }
}

/**
 * Navigation happens straight away while readBids runs in the composable's scope. The details page
 * receives the whole record as "bill", its "uinfo" wrapped under "shop", and isBids = true.
 */
private fun openDetails(
    scope: CoroutineScope,
    list: androidx.compose.runtime.MutableState<List<Map<String, Any?>>>,
    logger: Logger,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    index: Int,
) {
    val item = list.value.getOrNull(index) ?: return
    scope.launch { readBids(logger, list, index) }
    // asMap accepts a map, a JSONObject or a JSON object string. Anything else, or a missing key,
    // becomes an empty map.
    val uinfo = asMap(item["uinfo"]) ?: emptyMap<String, Any?>()
    latestOnNavigate.value(ROUTE_SHOP_DETAILS, mapOf("shop" to mapOf("uinfo" to uinfo), "bill" to item, "isBids" to true))
}

/**
 * Steps run in order and any one can stop the chain: index lookup, permission check, action sheet,
 * confirmation, id validation, then the request between showLoading and hideLoading. No network
 * call is made until the user has confirmed twice.
 */
private suspend fun deleteItem(
    logger: Logger,
    list: androidx.compose.runtime.MutableState<List<Map<String, Any?>>>,
    bookId: Long,
    index: Int,
) {
    val item = list.value.getOrNull(index) ?: return
    if (!checkOverviewAuth(bookId)) return
    val actionIndex = showActionSheetAwait(listOf("删除此车辆"))
    // The sheet has a single entry at index 0. Cancel or dismissal yields any other index and ends
    // the chain.
    if (actionIndex != 0) return
    if (!showConfirmAwait("确定删除此车辆吗？")) return
    val bidId = asLong(item["id"])
    // A record without a positive id cannot be sent to the server, so the user sees an error toast
    // instead.
    if (bidId <= 0L) {
        Uni.showFailToast("车辆信息异常")
        return
    }
    Uni.showLoading("正在删除...")
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_DELETE_BIDS, mapOf("id" to bidId))
        }
        if (responseCode(res) == 200) {
            // Builds a new list without the element at the captured position, so Compose observes
            // the change and recomposes.
            list.value = list.value.filterIndexed { currentIndex, _ -> currentIndex != index }
            EventUtil.fire("customer.bidsCount", emptyMap<String, Any?>())
            Uni.showSuccessToast("删除成功")
        } else {
            // Shows the server's "msg" when it is non-blank, otherwise the default text.
            Uni.showFailToast(responseMsg(res, "删除失败"))
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logger.error("[CustomerApplyCars] deleteItem error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Pairs with showLoading above and also runs on exceptions and cancellation, so the
        // loading overlay is always dismissed.
        Uni.hideLoading()
    }
}

private fun openSharePage(
    bookId: Long,
    customer: Map<String, Any?>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(bookId)) return
    // Passes bookId as received, including 0, together with the full customer map.
    latestOnNavigate.value(ROUTE_SHARE_BIDS, mapOf("bookId" to bookId, "customer" to customer))
}

@Composable
private fun LoadingText() {
    // A fixed 160dp height keeps the share button from jumping far upward while a load is in
    // progress.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("加载中...", color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(14f).sp)
    }
}

@Composable
private fun ApplyCarItem(
    item: Map<String, Any?>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The record is converted by toShopCar on each recomposition of the row. ShopItem's own
        // click is empty because the overlay drawn last receives the input.
        ShopItem(toShopCar(item), "库存", isBids = true, onClick = { })
        // 未读红点
        if (isUnread(item)) {
            // An 8dp square with a 4dp corner radius renders as a circle. It disappears once
            // readBids rewrites readStatus in the list.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 15.dp, end = 15.dp)
                    .size(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_C40000)),
            )
        }
        // 覆盖整个条目，统一接管点击和长按
        Box(
            modifier = Modifier
                .matchParentSize()
                .combinedClickable(
                    onLongClick = onLongClick,
                    onClick = onClick,
                ),
        )
    }
}

/**
 * Turns the callback-based action sheet into a suspend call that returns the tapped index. The
 * isActive guard avoids resuming a continuation that was cancelled or already resumed, which would
 * throw.
 */
private suspend fun showActionSheetAwait(itemList: List<String>): Int = suspendCancellableCoroutine { continuation ->
    Uni.showActionSheet(itemList, "取消") { result: UniShowActionSheetResult ->
        if (continuation.isActive) continuation.resume(result.tapIndex)
    }
}

/**
 * Suspends until the modal reports a result and returns its confirm flag, with the same isActive
 * guard as the action sheet.
 */
private suspend fun showConfirmAwait(content: String): Boolean = suspendCancellableCoroutine { continuation ->
    Uni.showModal(
        content = content,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result: UniShowModalResult ->
        if (continuation.isActive) continuation.resume(result.confirm)
    }
}

/**
 * Example: {"id": "0", "customerId": 12} gives asLong("0") = 0, which falls back to 12. With both
 * keys missing the result is 0.
 */
private fun customerId(map: Map<String, Any?>): Long {
    val id = asLong(map["id"])
    return if (id > 0L) id else asLong(map["customerId"])
}

/**
 * Trims before comparing, so padded values still count. A null or non-string status reads as ""
 * and is treated as read.
 */
private fun isUnread(map: Map<String, Any?>): Boolean = asString(map["readStatus"]).trim() == "未读"

/**
 * Each field tries its primary key and then an alternative. targetCarId walks billId, then
 * targetCarId, then id: for {"id": 5} all three lookups end at 5. The fallback in asString applies
 * only to null or non-scalar values, so ifBlank is what replaces an empty string.
 */
private fun toShopCar(item: Map<String, Any?>): ShopCar = ShopCar(
    id = asInt(item["sbId"], asInt(item["id"])),
    carImg = firstCarImage(item),
    carVideo = asString(item["carVideo"]),
    billType = asString(item["billType"], "二手车").ifBlank { "二手车" },
    carType = asString(item["carType"], "私家车").ifBlank { "私家车" },
    truckType = asString(item["truckType"]),
    carSystem = asString(item["carSystem"], asString(item["carSeries"])),
    firstLicenceDate = asString(item["firstLicenceDate"]),
    vehicleMileage = asString(item["vehicleMileage"]),
    carMotor = asString(item["carMotor"]),
    carGearbox = asString(item["carGearbox"]),
    zuowei = asInt(item["zuowei"], asInt(item["seats"])),
    carLocation = asString(item["carLocation"], asString(item["location"])),
    price = asString(item["shopPrice"], asString(item["price"])),
    externalBiddingPrice = asString(item["externalBiddingPrice"]),
    hallShopPrice = asString(item["hallShopPrice"]),
    hallPrice = asString(item["hallPrice"]),
    priceType = asInt(item["priceType"]),
    hallPriceType = asInt(item["hallPriceType"]),
    floorPrice = asString(item["floorPrice"]),
    dyLive = asBoolean(item["dyLive"]),
    ksLive = asBoolean(item["ksLive"]),
    wxLive = asBoolean(item["wxLive"]),
    dyLiveReason = asString(item["dyReason"]),
    ksLiveReason = asString(item["ksReason"]),
    vin = asString(item["carVIN"]),
    licenseNumber = asString(item["licenseNumber"]),
    carport = asString(item["carport"]),
    carInfoType = asString(item["carInfoType"]),
    trailerTypeValue = asString(item["trailerType"]),
    suspendTypeValue = asString(item["suspendType"]),
    axlesNumberValue = asString(item["axlesNumber"]),
    truckSeatingValue = asString(item["truckSeating"]),
    truckActuatorValue = asString(item["truckActuator"]),
    targetCarId = asInt(item["billId"], asInt(item["targetCarId"], asInt(item["id"]))),
    click = asBoolean(item["click"]),
    depositLabel = asString(item["depositLabel"]),
    isNew = asBoolean(item["isNew"]),
    isEarnestMoney = asBoolean(item["isEarnestMoney"]),
    detectionReportId = asInt(item["detectionReportId"]),
)

/**
 * Returns the first of carImg, carImage and imgList that has either a first URL or any items.
 * imgList is returned even when it is empty.
 */
private fun firstCarImage(item: Map<String, Any?>): ImageList {
    val carImg = toImageList(item["carImg"])
    if (carImg.first.isNotBlank() || carImg.list.isNotEmpty()) return carImg
    val carImage = toImageList(item["carImage"])
    if (carImage.first.isNotBlank() || carImage.list.isNotEmpty()) return carImage
    return toImageList(item["imgList"])
}

/**
 * Accepts three shapes: a map with "list" and "first", a plain non-JSON string used as a single
 * URL, or an array or JSON array string of URLs or maps. Example: "[\"x\",{\"src\":\"y\"}]" yields
 * items x (sortIndex 0) and y (sortIndex 1), with first = "x".
 */
private fun toImageList(value: Any?): ImageList {
    val record = asMap(value)
    if (record != null) {
        val list = asRecordList(record["list"]).map(::toImageItem)
        // An explicit non-blank "first" wins. Otherwise the first item's URL is used, or "" for an
        // empty list.
        return ImageList(list, asString(record["first"]).ifBlank { list.firstOrNull()?.url ?: "" })
    }
    val text = asString(value).trim()
    if (text.isNotBlank() && !text.startsWith("[") && !text.startsWith("{")) {
        return ImageList(listOf(ImageItem(url = text)), text)
    }
    val urls = asValueList(value)
        .mapNotNull { raw ->
            asString(raw).trim().takeIf { it.isNotBlank() } ?: asMap(raw)?.let { map ->
                listOf("url", "src", "path", "image", "img").map { asString(map[it]) }.firstOrNull { it.isNotBlank() }
            }
        }
        .mapIndexed { index, url -> ImageItem(sortIndex = index, url = url) }
    return ImageList(urls, urls.firstOrNull()?.url ?: "")
}

private fun toImageItem(item: Map<String, Any?>): ImageItem = ImageItem(
    sortIndex = asInt(item["sortIndex"]),
    type = asInt(item["type"]),
    url = asString(item["url"]).ifBlank {
        // Uses the same key order as the array branch of toImageList, so both record shapes
        // resolve a URL the same way.
        asString(item["src"]).ifBlank { asString(item["path"]).ifBlank { asString(item["image"]).ifBlank { asString(item["img"]) } } }
    },
    remarks = asString(item["remarks"]),
)

/**
 * Reads "code", then "status". With both missing the result is 0, which never matches 200 and is
 * treated as a failure.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String = asString(map["msg"], defaultValue).ifBlank { defaultValue }

/**
 * Keys are stringified and nested JSONObject and JSONArray values are converted recursively. An
 * invalid JSON string yields null rather than throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to normalizeJsonValue(item) }
    is JSONObject -> toMapValue(value)
    is String -> runCatching { toMapValue(JSONObject(value)) }.getOrNull()
    else -> null
}

/**
 * Elements that cannot be read as maps are dropped, so [1, {"id": 2}] becomes a single record.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> = when (value) {
    null, JSONObject.NULL -> emptyList()
    is JSONArray -> toListValue(value).mapNotNull { asMap(it) }
    is List<*> -> value.mapNotNull { asMap(it) }
    is Array<*> -> value.mapNotNull { asMap(it) }
    is String -> runCatching { toListValue(JSONArray(value)).mapNotNull { asMap(it) } }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Unlike asRecordList, this keeps every element, including strings, with nested JSON already
 * converted.
 */
private fun asValueList(value: Any?): List<Any?> = when (value) {
    null, JSONObject.NULL -> emptyList()
    is JSONArray -> toListValue(value)
    is List<*> -> value.toList()
    is Array<*> -> value.toList()
    is String -> runCatching { toListValue(JSONArray(value)) }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Numbers and booleans are stringified, so 12.0 becomes "12.0". Maps and lists return the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number -> value.toString()
    is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * " 42 " gives 42, "4.5" gives the default because toLongOrNull fails, 4.5 as a number gives 4,
 * and true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

/**
 * Numbers are truncated before the non-zero test, so 0.5 gives false. Strings are matched after
 * trimming and lowercasing, and unrecognised text returns the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "yes", "on", "是", "已开启" -> true
        "0", "false", "no", "off", "否", "未开启" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

private fun toMapValue(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { normalizeJsonValue(json.opt(it)) }

private fun toListValue(json: JSONArray): List<Any?> =
    (0 until json.length()).map { normalizeJsonValue(json.opt(it)) }

/**
 * Deep conversion ensures that the other helpers see only Kotlin maps, lists, scalars and null,
 * never JSONObject.NULL.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMapValue(value)
    is JSONArray -> toListValue(value)
    else -> value
}

/**
 * Endpoint paths passed to httpManager.post. Each request body is a map with a single "id" entry.
 */
private const val API_GET_BIDS = "customer/get/bids"
private const val API_READ_BIDS = "customer/read/bids"
private const val API_DELETE_BIDS = "customer/delete/bids"
/**
 * Route strings passed as the first argument of onNavigate.
 */
private const val ROUTE_SHOP_DETAILS = "pages/shop/stores/details/details"
private const val ROUTE_SHARE_BIDS = "pages/book/customer/bids/bids"
