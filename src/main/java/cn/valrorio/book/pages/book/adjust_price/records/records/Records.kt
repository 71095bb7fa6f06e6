/*
 * Shows the price-adjustment records list and opens a record's detail page when a row is tapped.
 * Both entry composables pass their arguments unchanged to AdjustPriceRecordsPage. That page turns
 * the route params into a RecordsRouteState, leaves if they are invalid, and otherwise loads rows
 * once per route state through loadRecords. loadRecords posts to a book or shop endpoint based on
 * the type, then stores the parsed rows in Compose state, which redraws the list. The private
 * converters accept maps, JSONObject, JSONArray, lists or JSON strings, and they fall back to
 * empty values or defaults instead of throwing.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("AdjustPriceRecords")

/**
 * @description: 调价记录入口 builder
 */
@Composable
fun CashbookAdjustPriceRecordsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Records below does the same thing, so the page can be reached under either name.
    AdjustPriceRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * @description: 调价记录页面入口
 */
@Composable
fun Records(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    AdjustPriceRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * @description: 调价记录页面
 */
@Composable
fun AdjustPriceRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Wrapping the callbacks in rememberUpdatedState means the effect and the row clicks always
    // call the newest lambdas, and a new lambda from the caller does not restart the load.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    // This is recomputed only when params is no longer equal to the previous map, so
    // recompositions with the same params keep the same route state.
    val routeState = remember(params) {
        params.toRecordsRouteState()
    }
    // Both states are keyed on routeState, so a new route starts with an empty list and loading
    // set to false.
    val records = remember(routeState) {
        mutableStateOf<List<AdjustPriceRecordRow>>(emptyList())
    }
    val loading = remember(routeState) {
        mutableStateOf(false)
    }

    // Runs once for each distinct route state. Invalid params show a toast and navigate back
    // without making a request.
    LaunchedEffect(routeState) {
        if (!routeState.valid) {
            Uni.showFailToast("参数错误")
            latestOnBack()
            return@LaunchedEffect
        }
        loadRecords(routeState, loading, records)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = "调价记录",
                onBackClick = latestOnBack
            )
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start
            ) {
                // Records start empty, so the empty placeholder also shows while the first request
                // is in flight, and it stays if that request fails.
                if (records.value.isEmpty()) {
                    item(content = RecordsItems.emptyItem)
                } else {
                    itemsIndexed(
                        records.value,
                        key = { index, _ -> index }
                    ) { _, item ->
                        Item(
                            item = item.raw,
                            onClick = {
                                openCarsPage(
                                    routeState = routeState,
                                    onNavigate = latestOnNavigate,
                                    row = item
                                )
                            }
                        )
                    }
                }
                // The bottom spacer is shown after the rows or after the empty placeholder.
                item(content = RecordsItems.bottomSpacerItem)
            }
        }
    }
}

/**
 * Builds the request on the IO dispatcher, picks the endpoint, and replaces the records only when
 * the response code is 200. A failure leaves the previous list, and the loading flag is reset in
 * finally either way.
 */
private suspend fun loadRecords(
    routeState: RecordsRouteState,
    loading: MutableState<Boolean>,
    records: MutableState<List<AdjustPriceRecordRow>>,
) {
    // Re-entry guard. A call made while a load is running returns at once and does not touch the
    // spinner.
    if (loading.value) return

    loading.value = true
    Uni.showLoading("加载中...")

    try {
        val request = withContext(Dispatchers.IO) {
            // A missing current book or shop is sent as id 0 rather than stopping the request.
            val book = bookService.getCurrentBook()
            val shop = shopService.getCurrentShop()
            RecordsRequest(
                userId = userService.getUser().userId,
                bookId = book?.bookId ?: 0L,
                storeId = shop?.storeId?.toLong() ?: 0L
            )
        }
        // Type 0 selects the book endpoint. Any other value, for example 1 or 2, selects the shop
        // endpoint.
        val url = if (routeState.type == 0) {
            "adjustPrice/book/records/get"
        } else {
            "adjustPrice/shop/records/get"
        }
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(url, request.toRequestMap())
        }
        // Any other code, or a body with no code field at all (read as 0), keeps the old rows and
        // shows no message.
        if (response.responseCode() == 200) {
            records.value = response["data"].toRecordRows()
        }
        Uni.hideLoading()
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[AdjustPriceRecords] get list failed", e.message)
    } finally {
        loading.value = false
    }
}

/**
 * isBook repeats the same type-0 rule as loadRecords. Any Throwable from onNavigate is logged and
 * shown as a toast, so it never reaches the click handler.
 */
private fun openCarsPage(
    routeState: RecordsRouteState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    row: AdjustPriceRecordRow,
) {
    try {
        onNavigate(
            "pages/book/adjust_price/records/cars/cars",
            mapOf(
                "isBook" to (routeState.type == 0),
                "ids" to row.ids,
                "record" to row.raw
            )
        )
    } catch (e: Throwable) {
        logger.error("[AdjustPriceRecords] open cars failed", e.message)
        Uni.showFailToast("打开页面失败")
    }
}

/**
 * The state is invalid only when the params cannot be resolved to a map. A missing or unparsable
 * type falls back to 0, so a map with no type resolves to type 0.
 */
private fun Map<String, Any?>.toRecordsRouteState(): RecordsRouteState {
    val pageParams = toRecordsPageParams() ?: return RecordsRouteState(valid = false)
    return RecordsRouteState(type = pageParams["type"].toRecordInt(0), valid = true)
}

// Page params may arrive nested under "param", "params" or "rawParam"
private fun Map<String, Any?>.toRecordsPageParams(): Map<String, Any?>? {
    // An empty map, or one that already holds "type", is used as it is. So empty params count as
    // valid with type 0.
    if (isEmpty() || containsKey("type")) return this
    // Takes the first non-null of param, params and rawParam. A nested value that is blank, is not
    // valid JSON, or is neither a map nor a string gives null, which makes the route invalid. For
    // example, {"param":"{\"type\":\"1\"}"} resolves to type 1.
    val nested = this["param"] ?: this["params"] ?: this["rawParam"] ?: return this
    return nested.toRecordParamMapOrNull()
}

private fun RecordsRequest.toRequestMap(): Map<String, Any?> {
    return mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "storeId" to storeId
    )
}

/**
 * Reads code, then status, then responseCode, and uses the first one that is not null.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return (this["code"] ?: this["status"] ?: this["responseCode"]).toRecordInt(0)
}

/**
 * Each row keeps the untouched record map for the detail page, plus its ids parsed separately.
 */
private fun Any?.toRecordRows(): List<AdjustPriceRecordRow> {
    return toRecordMapList().map { map ->
        AdjustPriceRecordRow(map, map["ids"].toRecordIds())
    }
}

/**
 * Elements that cannot be turned into a map are dropped, while a null element becomes an empty
 * map. A string that is not a JSON array gives an empty list.
 */
private fun Any?.toRecordMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.toRecordParamMapOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).toRecordParamMapOrNull() }
        is String -> runCatching { JSONArray(this).toRecordMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Null maps to an empty map, not null, but a blank or unparsable string maps to null. Map keys are
 * converted to strings.
 */
private fun Any?.toRecordParamMapOrNull(): Map<String, Any?>? {
    return when (this) {
        null -> emptyMap()
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> keys().asSequence().associateWith { opt(it) }
        is String -> {
            val text = trim()
            if (text.isEmpty()) return null
            runCatching { JSONObject(text).toRecordParamMapOrNull() }.getOrNull()
        }
        else -> null
    }
}

/**
 * List and array ids keep only positive values, deduplicated in first-seen order. A single number
 * is kept only if it is above 0.
 */
private fun Any?.toRecordIds(): List<Long> {
    return when (this) {
        is List<*> -> mapNotNull { it.toRecordLongOrNull() }.distinct()
        is JSONArray -> (0 until length()).mapNotNull { opt(it).toRecordLongOrNull() }.distinct()
        is Number -> listOf(toLong()).filter { it > 0L }
        is String -> parseRecordIds(this)
        else -> emptyList()
    }
}

// Accepts a JSON array string or a comma-separated list of ids
private fun parseRecordIds(value: String): List<Long> {
    val text = value.trim()
    if (text.isEmpty()) return emptyList()
    // A bracketed string is parsed only as JSON. If that fails the result is empty, and it does
    // not fall back to comma splitting.
    if (text.startsWith("[") && text.endsWith("]")) {
        return runCatching { JSONArray(text).toRecordIds() }.getOrDefault(emptyList())
    }
    // For example, "3, 5,3,-1,x" gives [3, 5], because non-numeric and non-positive parts are
    // skipped.
    return text.split(",")
        .mapNotNull { part -> part.trim().toLongOrNull()?.takeIf { it > 0L } }
        .distinct()
}

/**
 * Numbers are truncated, so 2.9 becomes 2, and results of 0 or below become null.
 */
private fun Any?.toRecordLongOrNull(): Long? {
    val number = when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull()
        else -> null
    }
    return number?.takeIf { it > 0L }
}

/**
 * Numbers are truncated to Int, while a string such as "1.0" fails toIntOrNull and returns
 * defaultValue.
 */
private fun Any?.toRecordInt(defaultValue: Int): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}
