/*
 * Shows a car bill's price-change history. Route params are resolved once into a bill id, book id
 * and car-system label. A launched effect then picks a user id, calls fetchPriceLog on the IO
 * dispatcher and turns the response's data field into PriceRecordData rows, which a lazy column
 * renders as cards. Route values fall back from the params map to the bill service registered for
 * the resolved bill id. The private helpers coerce loosely typed values (maps, org.json objects,
 * JSON text, numbers, booleans) into maps, strings, longs and ints, returning a default rather
 * than throwing.
 */
package cn.valrorio.book.pages.book.car.price_records

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("PriceRecordsPage")

/**
 * Forwards all three arguments unchanged to CarPriceRecordsPriceRecordsPage, as PriceRecordsPage
 * and the builder below also do; the three entry points differ only by name.
 */
@Composable
fun PriceRecords(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CarPriceRecordsPriceRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun PriceRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CarPriceRecordsPriceRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun PagesTemplateCashbookCarPriceRecordsPriceRecordsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CarPriceRecordsPriceRecordsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Both the route state and the record list are remembered with params as key, so a new params map
 * recomputes the state and resets the list to empty. The effect is keyed on the state, so it
 * reruns only when the recomputed state is not equal to the previous one.
 */
@Composable
fun CarPriceRecordsPriceRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val pageState = remember(params) { toPriceRecordsRouteState(params) }
    var list by remember(params) { mutableStateOf<List<PriceRecordData>>(emptyList()) }

    // Runs on first composition and again when pageState changes; an invalid state shows a toast
    // and navigates back before any request is made.
    LaunchedEffect(pageState) {
        if (!pageState.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }

        // A user id of zero or less skips the request and leaves the list empty, so only the
        // empty-text row is shown.
        val userId = resolveUserId(pageState)
        if (userId <= 0L) {
            list = emptyList()
            return@LaunchedEffect
        }
        // hideLoading is called on every exit from this block (after the response, on cancellation
        // and on any other exception), so the loading overlay does not outlive the request.
        try {
            Uni.showLoading("请稍候...")
            // orEmpty turns a null result into an empty map; responseCode of an empty map is 0, so
            // it takes the failure branch with the default message.
            val res = withContext(Dispatchers.IO) { fetchPriceLog(userId, pageState).orEmpty() }
            Uni.hideLoading()
            if (responseCode(res) == 200) {
                list = toPriceRecordList(res["data"])
            } else {
                list = emptyList()
                Uni.showFailToast(asString(res["msg"], "加载失败"))
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[PriceRecordsPage] getList failed", e.message ?: "")
            Uni.hideLoading()
            list = emptyList()
            Uni.showFailToast("网络异常，请稍候再试")
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(title = "调价记录", onBackClick = onBack)
        // The car-system label row is shown only when one of the route or service sources produced
        // non-blank text.
        if (pageState.carSystem.isNotBlank()) {
            Text(
                text = pageState.carSystem,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .fillMaxWidth(0.987f)
                    .padding(top = 5.dp, bottom = 5.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(13f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // weight(1f) gives the list all height left under the nav bar and the optional label.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.Start,
        ) {
            // The list starts empty, so this placeholder is also visible until the first
            // successful response fills it.
            if (list.isEmpty()) {
                item { BookPageEmptyText("暂无记录") }
            }
            // The index is part of the key because two records can share both name and date, and
            // LazyColumn keys must be unique.
            itemsIndexed(list, key = { index, item -> "${item.name}-${item.date}-$index" }) { _, item ->
                PriceRecordCard(item)
            }
            item { BookPageBottomSpacer() }
        }
    }
}

@Composable
internal fun PriceRecordCard(data: PriceRecordData) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 7.5.dp, bottom = 7.5.dp),
        ) {
            Text(
                text = data.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = data.date,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, bottom = 5.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
            )
            // Six price rows in fixed order, each value paired with its own trend flag from the
            // same record.
            PriceRecordLine("线上店铺标价：", data.shopPrice, data.shopPriceType)
            PriceRecordLine("线下店铺标价：", data.hallPrice, data.hallPriceType)
            PriceRecordLine("店铺销售底价：", data.shopFloorPrice, data.shopFloorPriceType)
            PriceRecordLine("账本内部底价：", data.staffPrice, data.staffPriceType)
            PriceRecordLine("同行内部底价：", data.marketPrice, data.marketPriceType)
            PriceRecordLine("全国批发一口价：", data.wholesalePrice, data.wholesalePriceType)
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

@Composable
private fun BookPageEmptyText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp),
        color = colorResource(R.color.color_A9A9A9),
        fontSize = displayService.getFontSize(14f).sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun BookPageBottomSpacer() {
    Spacer(modifier = Modifier.height(30.dp))
}

@Composable
private fun PriceRecordLine(label: String, value: String, trendType: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(0.5f),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End,
        )
        Text(
            text = if (value.isNotBlank()) "${value}万元" else "-",
            modifier = Modifier.padding(start = 10.dp),
            color = colorResource(if (value.isNotBlank()) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = if (value.isNotBlank()) FontWeight.Bold else FontWeight.Normal,
        )
        // 1 = price raised, any other non-zero value = price lowered
        if (trendType != 0) {
            Image(
                painter = painterResource(if (trendType == 1) R.drawable.top else R.drawable.bottom),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .width(6.5.dp)
                    .height(13.dp),
            )
        }
    }
}

// Route values are looked up in the route params first, then in the bill service's cached route params and bill.
private fun toPriceRecordsRouteState(params: Map<String, Any?>): PriceRecordsRouteState {
    // The real route values may be wrapped under data, params or param as a map, JSONObject or
    // JSON text; the first that yields a map wins, otherwise params itself is used.
    val raw = asMap(params["data"])
        ?: asMap(params["params"])
        ?: asMap(params["param"])
        ?: params
    val bill = asMap(raw["bill"])
    // billId comes from the route values, then from their nested bill map, defaulting to 0.
    val routeBillId = asLong(raw["billId"], asLong(bill?.get("billId")))
    val service = serviceRegistry.getBillService(routeBillId)
    val serviceParams = service?.routeParams.orEmpty()
    val serviceBill = asMap(serviceParams["bill"])
    // A positive route id is kept; otherwise the service's billId, then its id, then its bill's
    // billId. A billId key that is present but 0 still wins over id, while an absent one falls
    // through, e.g. route "0" and service id 42 give 42.
    val billId = if (routeBillId > 0L) {
        routeBillId
    } else {
        asLong(serviceParams["billId"], asLong(serviceParams["id"], service?.bill?.billId ?: 0L))
    }
    // Each candidate is accepted only when positive, except the last one (the service bill's
    // bookId), which may leave the result at 0.
    val bookId = asLong(raw["bookId"], asLong(bill?.get("bookId")))
        .takeIf { it > 0L }
        ?: asLong(serviceParams["bookId"], asLong(asMap(serviceParams["book"])?.get("bookId")))
            .takeIf { it > 0L }
        ?: asLong(serviceBill?.get("bookId"))
    // The first non-blank of five sources wins: raw carSystem, the route bill, the service params,
    // the service bill map, then the service's BillDetail. Raw text is used as is, while bill
    // sources are composed by resolveCarSystemText.
    var carSystem = asString(raw["carSystem"])
    if (carSystem.isBlank()) carSystem = resolveCarSystemText(bill)
    if (carSystem.isBlank()) carSystem = asString(serviceParams["carSystem"])
    if (carSystem.isBlank()) carSystem = resolveCarSystemText(serviceBill)
    if (carSystem.isBlank()) carSystem = service?.bill?.let(::resolveCarSystemText).orEmpty()
    return PriceRecordsRouteState(
        bookId = bookId,
        billId = billId,
        carSystem = carSystem,
    )
}

/**
 * Order: the runtime user id, then the logged-in user's id, then userId from the bill service's
 * route params; the result is 0 when none of these is positive or present.
 */
private fun resolveUserId(pageState: PriceRecordsRouteState): Long {
    val runtimeUserId = userService.runtimeUserId
    if (runtimeUserId > 0L) return runtimeUserId
    val service = serviceRegistry.getBillService(pageState.billId)
    return userService.user.userId.takeIf { it > 0L }
        ?: asLong(service?.routeParams?.get("userId"))
}

/**
 * A null map yields an empty label; missing fields read as blank strings.
 */
private fun resolveCarSystemText(map: Map<String, Any?>?): String {
    if (map == null) return ""
    return resolveCarSystemText(
        billType = asString(map["billType"]),
        firstLicenceDate = asString(map["firstLicenceDate"]),
        departureDate = asString(map["departureDate"]),
        carType = asString(map["carType"]),
        truckType = asString(map["truckType"]),
        rawCarSystem = asString(map["carSystem"]),
    )
}

/**
 * Same composition as the map overload, reading typed fields from a BillDetail.
 */
private fun resolveCarSystemText(bill: BillDetail): String = resolveCarSystemText(
    billType = bill.billType,
    firstLicenceDate = bill.firstLicenceDate,
    departureDate = bill.departureDate,
    carType = bill.carType,
    truckType = bill.truckType,
    rawCarSystem = bill.carSystem,
)

/**
 * A blank rawCarSystem yields an empty label whatever the other fields hold. Otherwise a date
 * prefix is chosen by bill type. For example, a non-新车 bill with firstLicenceDate "D", carType
 * "C", truckType "T" and carSystem "S" gives "D T S". A 新车 with departureDate "D" and carType 私家车
 * gives "D出厂 S".
 */
private fun resolveCarSystemText(
    billType: String,
    firstLicenceDate: String,
    departureDate: String,
    carType: String,
    truckType: String,
    rawCarSystem: String,
): String {
    if (rawCarSystem.isBlank()) return ""
    val dayText = when {
        billType != "新车" && firstLicenceDate.isNotBlank() -> "$firstLicenceDate "
        billType == "新车" && departureDate.isNotBlank() -> "${departureDate}出厂 "
        else -> ""
    }
    // The truck-type prefix applies to every car type except 私家车 and 摩托车, including a blank car
    // type, and only when truckType is non-blank.
    val carSystem = if (carType != "私家车" && carType != "摩托车") {
        (if (truckType.isBlank()) null else "$truckType ")
            .orEmpty() + rawCarSystem
    } else {
        rawCarSystem
    }
    return "$dayText$carSystem".trim()
}

// Accepts lists, JSON arrays, JSON text or wrapper maps holding the records under a known key.
private fun toPriceRecordList(value: Any?): List<PriceRecordData> = when (value) {
    is List<*> -> buildList {
        value.forEach { item ->
            asMap(item)?.let { add(toPriceRecordData(it)) }
        }
    }
    is JSONArray -> {
        value.toMapList().map(::toPriceRecordData)
    }
    is String -> {
        val text = value.trim()
        if (text.isBlank()) emptyList() else {
            // Text is tried as a JSON array first, then as a JSON object routed through the
            // wrapper-map branch; unparsable text gives an empty list.
            runCatching { JSONArray(text).toMapList().map(::toPriceRecordData) }
                .getOrNull()
                ?: runCatching { toPriceRecordList(JSONObject(text)) }
                    .getOrNull()
                ?: emptyList()
        }
    }
    else -> {
        val map = asMap(value) ?: return emptyList()
        when {
            // Wrapper keys are checked in this order, and the first non-null one is used even if
            // its content yields no records. A map with none of them but with name, date or
            // shopPrice is treated as a single record.
            map["list"] != null -> toPriceRecordList(map["list"])
            map["data"] != null -> toPriceRecordList(map["data"])
            map["records"] != null -> toPriceRecordList(map["records"])
            map["rows"] != null -> toPriceRecordList(map["rows"])
            containsPriceRecordKeys(map) -> listOf(toPriceRecordData(map))
            else -> emptyList()
        }
    }
}

/**
 * Missing fields become "" and 0, so an absent price renders as "-" and an absent trend draws no
 * arrow.
 */
private fun toPriceRecordData(map: Map<String, Any?>): PriceRecordData = PriceRecordData(
    name = asString(map["name"]),
    date = asString(map["date"]),
    shopPrice = asString(map["shopPrice"]),
    shopPriceType = asInt(map["shopPriceType"]),
    hallPrice = asString(map["hallPrice"]),
    hallPriceType = asInt(map["hallPriceType"]),
    shopFloorPrice = asString(map["shopFloorPrice"]),
    shopFloorPriceType = asInt(map["shopFloorPriceType"]),
    staffPrice = asString(map["staffPrice"]),
    staffPriceType = asInt(map["staffPriceType"]),
    marketPrice = asString(map["marketPrice"]),
    marketPriceType = asInt(map["marketPriceType"]),
    wholesalePrice = asString(map["wholesalePrice"]),
    wholesalePriceType = asInt(map["wholesalePriceType"]),
)

private fun containsPriceRecordKeys(map: Map<String, Any?>): Boolean =
    map.containsKey("name") || map.containsKey("date") || map.containsKey("shopPrice")

/**
 * The code field is read first; status is consulted only when code is missing or unparsable, and
 * both missing give 0.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

/**
 * Text that does not parse as a JSON object, and any other type, gives null. A JSONObject is
 * converted deeply to Kotlin maps and lists.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> {
        @Suppress("UNCHECKED_CAST")
        value as Map<String, Any?>
    }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Every key is copied, with JSONObject.NULL turned into null and nested objects and arrays
 * normalized.
 */
private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, normalizeJsonValue(opt(key)))
    }
}

/**
 * Elements that are neither maps, JSONObjects nor object text are dropped, so indices of the
 * result may not match the array.
 */
private fun JSONArray.toMapList(): List<Map<String, Any?>> = buildList {
    for (index in 0 until length()) {
        asMap(opt(index))?.let { add(it) }
    }
}

/**
 * Nested arrays become Kotlin lists so the List branch of toPriceRecordList can read them.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}

/**
 * Maps, lists and other types give the default rather than their toString; numbers use Kotlin's
 * toString, so 12.0 becomes "12.0".
 */
private fun asString(value: Any?, defaultValue: String = ""): String =
    when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }

/**
 * Doubles are truncated (3.9 gives 3), true gives 1, and text that is not a whole number, such as
 * "3.5" or "abc", gives the default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

/**
 * Same rules as asLong; a Long outside the Int range wraps via toInt.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}
