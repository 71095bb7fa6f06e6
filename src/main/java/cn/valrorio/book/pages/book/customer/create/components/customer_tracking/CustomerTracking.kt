/*
 * Shows a scrollable list of one customer's tracking records, each with a date and a car card,
 * loaded by a single HTTP request. The composable works out a book id and a customer owner id from
 * its parameters. Its loading flag, record list and load effect are all keyed on those two ids,
 * and the effect posts one request for page 1 with up to 50 records on the IO dispatcher. The
 * response goes through lenient converters that accept a Map, JSONObject, JSONArray, List, Array
 * or JSON text and return defaults instead of throwing. Tapping a record builds a detail payload
 * from its car map and passes it to the caller's onNavigate with a fixed route.
 */
package cn.valrorio.book.pages.book.customer.create.components.customer_tracking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Endpoint posted to by the load effect; the body carries userId, bookId, customerOwnerId and the
 * paging fields.
 */
private const val API_CUSTOMER_TRACKING = "customer/get/customerTracking"

/**
 * Route handed to onNavigate whenever a record's car is opened.
 */
private const val ROUTE_SHOP_DETAILS = "pages/shop/stores/details/details"

@Composable
fun CustomerTracking(
    bookId: Long = 0,
    customer: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // A positive bookId argument wins over the customer map; e.g. bookId 0 and customer["bookId"]
    // " 12 " resolves to 12, because asLong trims strings before parsing.
    val targetBookId = remember(bookId, customer) {
        if (bookId > 0) bookId else bookId(customer)
    }
    // Takes the first positive value of customerOwnerId, then id, then customerId; e.g.
    // {"customerOwnerId":0,"id":7} resolves to 7, and all missing gives 0.
    val targetCustomerOwnerId = remember(customer) {
        customerOwnerId(customer)
    }
    val scrollState = rememberScrollState()
    // The click lambdas are remembered across recompositions, so openCar reads onNavigate through
    // this holder to reach the newest callback, not the one from first composition.
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    // Keying on both ids resets loading and list to fresh state when the customer changes, before
    // the effect refetches.
    var loading by remember(targetBookId, targetCustomerOwnerId) { mutableStateOf(false) }
    var list by remember(targetBookId, targetCustomerOwnerId) {
        mutableStateOf<List<Map<String, Any?>>>(emptyList())
    }

    // Re-runs whenever either id changes; the previous run is cancelled first.
    LaunchedEffect(targetBookId, targetCustomerOwnerId) {
        // A non-positive book id, owner id or logged-in userId clears the list and skips the
        // request, so the empty-state text shows.
        if (targetBookId <= 0 || targetCustomerOwnerId <= 0 || getUserService().user.userId <= 0) {
            list = emptyList()
            return@LaunchedEffect
        }

        loading = true
        try {
            // The post runs on Dispatchers.IO, while the state writes after it happen back in the
            // effect's own context.
            val response = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(
                    API_CUSTOMER_TRACKING,
                    mapOf(
                        "userId" to getUserService().user.userId,
                        "bookId" to targetBookId,
                        "customerOwnerId" to targetCustomerOwnerId,
                        "currentPage" to 1L,
                        "pageSize" to 50L,
                    ),
                )
            }
            val root = response
            // The code is read from "code", or from "status" when "code" is unusable; any value
            // other than 200 leaves the list as it was, with no toast.
            if (responseCode(root) == 200) {
                // Entries in data that cannot become maps are dropped by asRecordList.
                list = asRecordList(root["data"])
            }
        } catch (error: CancellationException) {
            // Rethrowing lets the effect stop normally when the ids change or it leaves
            // composition; the catch-all below would otherwise show a failure toast for a routine
            // cancel.
            throw error
        } catch (error: Throwable) {
            // Any other exception shows the same toast, and the finally block still clears loading, so
            // the spinner text never sticks.
            Uni.showFailToast("加载轨迹失败，请稍后重试")
        } finally {
            loading = false
        }
    }

    // A local function so that it closes over latestOnNavigate; the remembered click lambdas call
    // it.
    fun openCar(item: Map<String, Any?>) {
        // The car may arrive as a map, a JSONObject or JSON text; anything else becomes empty and
        // shows a failure toast instead of navigating.
        val car = asMap(item["car"]) ?: emptyMap()
        if (car.isEmpty()) {
            Uni.showFailToast("车辆信息异常")
            return
        }
        // Without owner info on the car, the current user is shown as the shop.
        val uinfo = asMap(car["uinfo"])?.takeIf { it.isNotEmpty() } ?: currentUserUinfo()
        // Payload shape expected by the detail route: bill is the converted car map, shop wraps
        // uinfo, and isBids is fixed to true.
        val payload: Map<String, Any> = mapOf(
            "bill" to car,
            "shop" to mapOf("uinfo" to uinfo),
            "isBids" to true,
        )

        latestOnNavigate(ROUTE_SHOP_DETAILS, payload)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .background(colorResource(id = R.color.color_F0F0F0)),
    ) {
        // Loading is checked first, so any existing list is hidden while a request runs.
        when {
            loading -> TrackingStateText("加载中...", R.color.color_8B8B8B)
            list.isEmpty() -> TrackingStateText("暂无客户轨迹", R.color.color_A9A9A9)
            else -> list.forEach { item ->
                val onCarClick = remember(item, latestOnNavigate) { { openCar(item) } }
                TrackingItem(item = item, onCarClick = onCarClick)
            }
        }

        // Leaves 90dp plus the navigation bar inset below the last card.
        Spacer(
            modifier = Modifier
                .height(90.dp)
                .navigationBarsPadding(),
        )
    }
}

/**
 * Centered 160dp row used for the loading and empty states, with the font size scaled by the
 * display service.
 */
@Composable
private fun TrackingStateText(
    text: String,
    colorResId: Int,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(id = colorResId),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
    }
}

/**
 * One record card: a date row with a text link, then a ShopItem; the link and the card both call
 * the same onCarClick.
 */
@Composable
private fun TrackingItem(
    item: Map<String, Any?>,
    onCarClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, top = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = trackDate(item),
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13f).sp,
            )
            Text(
                text = "查看此车辆",
                modifier = Modifier.clickable(onClick = onCarClick),
                color = colorResource(id = R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(13f).sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // Rebuilt on every recomposition from item["car"]; a missing car still renders, with the
        // defaults that toShopCar fills in.
        ShopItem(
            shopCar = toShopCar(asMap(item["car"]) ?: emptyMap()),
            unit = "库存",
            showOperation = true,
            onClick = { onCarClick() },
        )
    }
}

/**
 * Uses id when it is positive, otherwise customerId; if both are missing the result is 0.
 */
private fun customerId(customer: Map<String, Any?>): Long {
    return asLong(customer["id"]).takeIf { it > 0 } ?: asLong(customer["customerId"])
}

private fun customerOwnerId(customer: Map<String, Any?>): Long {
    return asLong(customer["customerOwnerId"]).takeIf { it > 0 } ?: customerId(customer)
}

private fun bookId(customer: Map<String, Any?>): Long {
    return asLong(customer["bookId"])
}

/**
 * A missing, non-scalar or blank date shows as "--".
 */
private fun trackDate(item: Map<String, Any?>): String {
    return asString(item["date"]).trim().ifBlank { "--" }
}

/**
 * Builds a uinfo map from the logged-in user, trimming the text fields; openCar uses it when the
 * car has no non-empty uinfo. wx is always empty.
 */
private fun currentUserUinfo(): Map<String, Any?> {
    return mapOf(
        "wx" to "",
        "phone" to getUserService().user.phone.trim(),
        "portraitUrl" to getUserService().user.portraitUrl.trim(),
        "nickname" to getUserService().user.nickname.trim(),
        "userId" to getUserService().user.userId,
    )
}

/**
 * Maps a loosely typed car record onto ShopCar, with an alternate key for several fields. The
 * fallback applies only when the first key is null or unparsable, so a present 0 is kept: sbId 0
 * gives id 0 even if id is 5. billId chains billId, then targetCarId, then id. The ifBlank calls
 * also replace an empty billType or carType with its default.
 */
private fun toShopCar(car: Map<String, Any?>): ShopCar {
    // Falls back to price only when shopPrice is absent or not a string, number or boolean; an
    // empty string stays empty.
    val shopPrice = asString(car["shopPrice"], asString(car["price"]))
    return ShopCar(
        id = asInt(car["sbId"], asInt(car["id"])),
        carImg = firstCarImage(car),
        carVideo = asString(car["carVideo"]),
        billType = asString(car["billType"], "二手车").ifBlank { "二手车" },
        carType = asString(car["carType"], "私家车").ifBlank { "私家车" },
        truckType = asString(car["truckType"]),
        carSystem = asString(car["carSystem"], asString(car["carSeries"])),
        firstLicenceDate = asString(car["firstLicenceDate"]),
        vehicleMileage = asString(car["vehicleMileage"]),
        carMotor = asString(car["carMotor"]),
        carGearbox = asString(car["carGearbox"]),
        zuowei = asInt(car["zuowei"], asInt(car["seats"])),
        carLocation = asString(car["carLocation"], asString(car["location"])),
        shopPrice = shopPrice,
        externalBiddingPrice = asString(car["externalBiddingPrice"]),
        hallShopPrice = asString(car["hallShopPrice"]),
        hallPrice = asString(car["hallPrice"]),
        priceType = asInt(car["priceType"]),
        hallPriceType = asInt(car["hallPriceType"]),
        floorPrice = asString(car["floorPrice"]),
        dyLive = asBoolean(car["dyLive"]),
        ksLive = asBoolean(car["ksLive"]),
        wxLive = asBoolean(car["wxLive"]),
        dyReason = asString(car["dyReason"]),
        ksReason = asString(car["ksReason"]),
        carVIN = asString(car["carVIN"]),
        licenseNumber = asString(car["licenseNumber"]),
        carport = asString(car["carport"]),
        carInfoType = asString(car["carInfoType"]),
        trailerType = asString(car["trailerType"]),
        suspendType = asString(car["suspendType"]),
        axlesNumber = asString(car["axlesNumber"]),
        truckSeating = asString(car["truckSeating"]),
        truckActuator = asString(car["truckActuator"]),
        billId = asInt(car["billId"], asInt(car["targetCarId"], asInt(car["id"]))),
        click = asBoolean(car["click"]),
        depositLabel = asString(car["depositLabel"]),
        isNew = asBoolean(car["isNew"]),
        isEarnestMoney = asBoolean(car["isEarnestMoney"]),
        detectionReportId = asInt(car["detectionReportId"]),
    )
}

// Tries each known image field in turn until one yields images.
private fun firstCarImage(record: Map<String, Any?>): ImageList {
    val carImg = toImageList(record["carImg"])
    // A candidate counts as found if it has either a first url or any list items.
    if (carImg.first.isNotBlank() || carImg.list.isNotEmpty()) return carImg

    val carImage = toImageList(record["carImage"])
    if (carImage.first.isNotBlank() || carImage.list.isNotEmpty()) return carImage

    // The last candidate is returned even when it is empty.
    return toImageList(record["imgList"])
}

/**
 * Checks three shapes in order: an object with list and first, a plain url string, or an array of
 * strings or url-bearing objects.
 */
private fun toImageList(value: Any?): ImageList {
    val raw = asMap(value)
    // When first is blank, it falls back to the first item's url.
    if (raw != null) {
        val list = asRecordList(raw["list"]).map(::toImageItem)
        return ImageList(
            list = list,
            first = asString(raw["first"]).ifBlank { list.firstOrNull()?.url.orEmpty() },
        )
    }

    val text = asString(value).trim()
    // Text starting with [ or { is treated as JSON: object text was already tried by asMap above,
    // and array text falls through to asValueList; plain text such as a/b.jpg becomes a one-item
    // list.
    if (text.isNotBlank() && !text.startsWith("[") && !text.startsWith("{")) {
        return ImageList(
            list = listOf(ImageItem(url = text)),
            first = text,
        )
    }

    // Each entry is taken as a scalar (numbers become text) or a map searched in the order url,
    // src, path, image, img; entries that yield nothing are dropped.
    val urls = asValueList(value).mapNotNull { item ->
        val scalar = asString(item).trim().ifBlank { null }
        if (scalar != null) return@mapNotNull scalar

        val map = asMap(item) ?: return@mapNotNull null
        asString(map["url"])
            .ifBlank { asString(map["src"]) }
            .ifBlank { asString(map["path"]) }
            .ifBlank { asString(map["image"]) }
            .ifBlank { asString(map["img"]) }
            .ifBlank { null }
    }

    // sort is the position in the parsed array, starting at 0.
    val list = urls.mapIndexed { index, url ->
        ImageItem(sort = index, url = url)
    }
    return ImageList(
        list = list,
        first = list.firstOrNull()?.url.orEmpty(),
    )
}

/**
 * A missing sortIndex or type gives 0, and a url that is blank under every key gives an empty
 * string.
 */
private fun toImageItem(record: Map<String, Any?>): ImageItem {
    return ImageItem(
        sort = asInt(record["sortIndex"]),
        type = asInt(record["type"]),
        url = asString(record["url"])
            .ifBlank { asString(record["src"]) }
            .ifBlank { asString(record["path"]) }
            .ifBlank { asString(record["image"]) }
            .ifBlank { asString(record["img"]) },
        remarks = asString(record["remarks"]),
    )
}

/**
 * E.g. {"code":"200"} gives 200 through the trimmed string parse; with no usable code,
 * {"status":200} also gives 200.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    return asInt(response["code"], asInt(response["status"]))
}

/**
 * Produces string keys, with nested JSONObject and JSONArray values turned into Map and List; a
 * null key becomes "null", and text that is not a JSON object gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null

    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, item) ->
            key.toString() to item.jsonValue()
        }
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that do not convert to maps are dropped, and invalid JSON text gives an empty list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    if (value == null || value == JSONObject.NULL) return emptyList()

    return when (value) {
        is JSONArray -> value.toListValue().mapNotNull { asMap(it) }
        is List<*> -> value.mapNotNull { asMap(it) }
        is Array<*> -> value.mapNotNull { asMap(it) }
        is String -> runCatching { JSONArray(value).toListValue().mapNotNull { asMap(it) } }
            .getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Like asRecordList, but keeps every element; a List passes through as is, without converting its
 * nested JSON values.
 */
private fun asValueList(value: Any?): List<Any?> {
    if (value == null || value == JSONObject.NULL) return emptyList()

    return when (value) {
        is JSONArray -> value.toListValue()
        is List<*> -> value
        is Array<*> -> value.toList()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Only String, Number and Boolean convert; maps and lists get the default. Numbers use toString,
 * so 12.0 becomes "12.0".
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue

    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Number.toLong drops any fraction, so 3.9 gives 3, but the string "3.9" fails toLongOrNull and
 * gets the default; true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    if (value == null || value == JSONObject.NULL) return defaultValue

    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong at Int width; e.g. " 42 " gives 42 after the trim.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    if (value == null || value == JSONObject.NULL) return defaultValue

    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers go through toInt first, so 0.5 gives false. Strings are trimmed and lowercased with
 * Locale.ROOT, so "TRUE" gives true, and unlisted words get the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    if (value == null || value == JSONObject.NULL) return defaultValue

    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "on", "是", "yes", "true", "已开启" -> true
            "0", "off", "否", "no", "false", "未开启" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A LinkedHashMap keeps the JSONObject's key iteration order.
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns JSONObject.NULL for explicit JSON nulls, which jsonValue turns into Kotlin
        // null.
        map[key] = opt(key).jsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    // Indexes stay inside 0 until length(), and jsonValue converts each element recursively.
    for (index in 0 until length()) {
        list += opt(index).jsonValue()
    }
    return list
}

/**
 * Shared recursion step: nested objects and arrays are unwrapped, JSON null becomes null, and
 * every other value passes through unchanged.
 */
private fun Any?.jsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) return null

    return when (this) {
        is JSONObject -> toMapValue()
        is JSONArray -> toListValue()
        else -> this
    }
}
