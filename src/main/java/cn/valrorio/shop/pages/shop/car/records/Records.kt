/*
 * Shows a list of price-change records for one item. It takes an id from the navigation params,
 * posts that id with the current user id to a price-log endpoint, converts the loosely typed reply
 * into PriceLogItem rows and renders them under a navigation bar. The page keeps two pieces of
 * state keyed to params, the records and a loaded flag. A LaunchedEffect fills them and the
 * LazyColumn reads them, showing the empty-state text only once loading has finished. The private
 * conversion helpers accept Map, JSONObject, JSONArray, strings and numbers and fall back to
 * defaults instead of throwing, so a missing or odd field gives an empty or zero value.
 */
package cn.valrorio.shop.pages.shop.car.records

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.R

import kotlinx.coroutines.CancellationException

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ShopCarRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // All three values are keyed to params, so a new params map recomputes the id and resets the
    // list and the loaded flag together.
    val sbId = remember(params) { params.toRecordsSbId() }
    val records = remember(params) { mutableStateOf<List<PriceLogItem>>(emptyList()) }
    val loaded = remember(params) { mutableStateOf(false) }

    // The flag is reset first so that, while a new request runs, the empty-state text does not
    // appear for the previous params.
    LaunchedEffect(params) {
        loaded.value = false
        // A missing or unparsable id reaches this point as 0, because asLong falls back to 0. It
        // is treated like a negative id: a toast is shown and the page is left before any request
        // is made.
        if (sbId <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        val userId = userService.runtimeUserId
        // With no user id the request is skipped and the empty state shows at once.
        if (userId <= 0L) {
            records.value = emptyList()
            loaded.value = true
            return@LaunchedEffect
        }

        Uni.showLoading("加载中")
        try {
            val response = httpManager.post<Map<String, Any?>>(
                "stores/get/priceLog?",
                mapOf("userId" to userId, "sbId" to sbId),
            )
            // The loading indicator is hidden separately on each path, before any toast, so the
            // two never overlap.
            Uni.hideLoading()
            // The code is read from "code", falling back to "status" and then 0, so a reply with
            // neither field counts as a failure and shows its "msg" or the default text.
            if (response.responseCode() == 200) {
                records.value = response["data"].toPriceLogItems()
            } else {
                records.value = emptyList()
                Uni.showFailToast(response.asString("msg", "加载失败"))
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (_: Exception) {
            Uni.hideLoading()
            records.value = emptyList()
            Uni.showFailToast("网络异常，请稍候再试")
        } finally {
            // This runs on every path, including cancellation, so the empty-state check never
            // waits forever.
            loaded.value = true
        }
    }

    // It is registered once with a Unit key. On dispose it hides an indicator that an unfinished
    // request may have left on screen.
    DisposableEffect(Unit) {
        onDispose { Uni.hideLoading() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "调价记录",
            onBackClick = onBack,
        )

        // weight(1F) gives the list all the height left below the NavBar.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1F)
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            // While loading, loaded is false, so neither this text nor any rows appear.
            if (loaded.value && records.value.isEmpty()) {
                item {
                    Text(
                        text = "暂无数据",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 120.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            itemsIndexed(
                items = records.value,
                key = { index, item -> "${item.name}-${item.date}-$index" },
            ) { _, item ->
                PriceLogRow(item)
            }

            item {
                Spacer(modifier = Modifier.height(18.dp))
            }
        }
    }
}

@Composable
private fun PriceLogRow(item: PriceLogItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 8.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = item.name,
            modifier = Modifier.padding(start = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )

        Text(
            text = item.date,
            modifier = Modifier.padding(start = 15.dp, bottom = 5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )

        PriceLine(
            label = "TA的线上店铺标价：",
            priceRaw = item.shopPriceRaw,
            priceType = item.shopPriceType,
        )

        PriceLine(
            label = "TA的店铺销售底价：",
            priceRaw = item.shopFloorPriceRaw,
            priceType = item.shopFloorPriceType,
        )

        HorizontalDivider(
            modifier = Modifier.padding(top = 3.dp),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

@Composable
private fun PriceLine(label: String, priceRaw: Any?, priceType: Int) {
    // This uses the same test as priceDisplay, so a price shown as "-" is always grey and normal
    // weight.
    val hasPrice = priceRaw.isTruthy()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(0.5013F),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = 15.sp,
            textAlign = TextAlign.End,
        )

        Text(
            text = priceRaw.priceDisplay(),
            modifier = Modifier.padding(start = 10.dp),
            color = if (hasPrice) colorResource(R.color.color_000000) else colorResource(R.color.color_A9A9A9),
            fontSize = 15.sp,
            fontWeight = if (hasPrice) FontWeight.Bold else FontWeight.Normal,
        )

        // 1 shows the "up" marker, any other non-zero type the "down" marker
        if (priceType != 0) {
            Image(
                painter = painterResource(if (priceType == 1) R.drawable.top else R.drawable.bottom),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .width(7.dp)
                    .height(13.dp),
            )
        }
    }
}

/**
 * Prices stay raw so that isTruthy can decide whether they are absent and priceDisplay can show
 * them as received. The type fields are ints, where 0 means no marker.
 */
private data class PriceLogItem(
    val name: String,
    val date: String,
    val shopPriceRaw: Any?,
    val shopPriceType: Int,
    val shopFloorPriceRaw: Any?,
    val shopFloorPriceType: Int,
)

// Prefers a nested "data" map, and "sbId" over "id"
private fun Map<String, Any?>.toRecordsSbId(): Long {
    /**
     * For example, {"data":{"id":5}} gives 5 and {"sbId":"7","id":3} gives 7. A "data" value that
     * is not a map or JSON-object text falls back to the outer map.
     */
    val source = this["data"].asMap() ?: this
    return (source["sbId"] ?: source["id"]).asLong()
}

// Accepts a list, a JSON array, a JSON string or a wrapper map holding the records
private fun Any?.toPriceLogItems(): List<PriceLogItem> = when (val source = this) {
    is List<*> -> source.mapNotNull { it.asMap()?.toPriceLogItem() }
    is JSONArray -> source.toMapList().map { it.toPriceLogItem() }
    is String -> {
        // Text is first parsed as an array. If that fails, it is parsed as an object, which
        // re-enters the wrapper-map branch below. Text that is neither gives an empty list.
        val raw = source.trim()
        if (raw.isBlank()) {
            emptyList()
        } else {
            runCatching { JSONArray(raw).toMapList().map { it.toPriceLogItem() } }
                .getOrElse { runCatching { JSONObject(raw).toPriceLogItems() }.getOrDefault(emptyList()) }
        }
    }

    else -> {
        // Keys are tried in order: list, then data, then records. For example,
        // {"data":{"records":[...]}} recurses twice. Keys holding null, including JSON null, are
        // skipped.
        val map = source.asMap() ?: emptyMap()
        when {
            map["list"] != null -> map["list"].toPriceLogItems()
            map["data"] != null -> map["data"].toPriceLogItems()
            map["records"] != null -> map["records"].toPriceLogItems()
            else -> emptyList()
        }
    }
}

/**
 * Missing names and dates become "", and missing types become 0.
 */
private fun Map<String, Any?>.toPriceLogItem(): PriceLogItem = PriceLogItem(
    name = asString("name"),
    date = asString("date"),
    shopPriceRaw = this["shopPrice"],
    shopPriceType = asInt("shopPriceType"),
    shopFloorPriceRaw = this["shopFloorPrice"],
    shopFloorPriceType = asInt("shopFloorPriceType"),
)

/**
 * For example, {"status":200} gives 200, and {"code":"500","status":200} gives 500, because "code"
 * wins whenever it converts.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt("code", asInt("status"))

private fun Any?.priceDisplay(): String {
    // For example, 12.5 shows as "12.5" with the unit suffix, and 0 or null shows "-". The string
    // "0" is truthy and is shown with the suffix. A map or list value shows only the suffix,
    // because asString returns "" for it.
    if (!isTruthy()) {
        return "-"
    }
    return "${asString()}万元"
}

private fun Any?.isTruthy(): Boolean {
    if (this == null || this == JSONObject.NULL) {
        return false
    }
    return when (this) {
        is String -> isNotBlank()
        is Number -> {
            // The value is widened to Double, so 0, 0L and 0.0 all count as absent, and so does
            // NaN.
            val value = toDouble()
            !value.isNaN() && value != 0.0
        }

        is Boolean -> this
        else -> true
    }
}

/**
 * Map keys are turned into strings with toString. Text that is not a JSON object gives null
 * instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (val source = this) {
    is Map<*, *> -> source.entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> source.toMap()
    is String -> runCatching { JSONObject(source).toMap() }.getOrNull()
    else -> null
}

/**
 * JSONObject.NULL is turned into Kotlin null so that null checks elsewhere catch it. The linked
 * map keeps the key order.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        val value = opt(key)
        result[key] = if (value == JSONObject.NULL) null else value
    }
    return result
}

/**
 * Elements that are not objects are dropped, so the list can be shorter than length().
 */
private fun JSONArray.toMapList(): List<Map<String, Any?>> =
    (0 until length()).mapNotNull { index -> opt(index).asMap() }

private fun Map<String, Any?>.asString(key: String, defaultValue: String = ""): String =
    this[key].asString(defaultValue)

/**
 * Types other than String, Number and Boolean return the default rather than their toString.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (val value = this) {
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * For example, "12.9" fails toLongOrNull, parses as a double and is truncated to 12. true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (val value = this) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

private fun Map<String, Any?>.asInt(key: String, defaultValue: Int = 0): Int =
    this[key].asInt(defaultValue)

/**
 * This follows the same steps as asLong: "3.7" gives 3 and unparsable text gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (val value = this) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}
