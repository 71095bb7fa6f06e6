/*
 * Shows an adjust-price vehicle screen whose loosely shaped navigation params are normalized into
 * a route state, then either a stock list or a car list is shown with the selected ids kept in
 * local state. Params are first unwrapped from an optional wrapper key, then merged over a nested
 * record map. Ids, status, store id and isBook are then read from aliased keys. Content appears
 * only after a LaunchedEffect has checked validity, and invalid params toast and go back. Child
 * lists report selection edits through onChange, which re-parses them into distinct positive Long
 * ids.
 */
package cn.valrorio.book.pages.book.adjust_price.records.cars

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.adjust_price.records.cars.components.stock.Stock
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.utils.Uni
import org.json.JSONArray
import org.json.JSONObject

/**
 * Delegates unchanged to AdjustPriceRecordsCarsPage.
 */
@Composable
fun CashbookAdjustPriceRecordsCarsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    AdjustPriceRecordsCarsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Delegates unchanged; its name matches the imported component Cars, which is why the car list
 * below is called by its full package path.
 */
@Composable
fun Cars(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    AdjustPriceRecordsCarsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 调价车辆页：按 isBook 展示库存列表或车辆列表，参数无效时提示并返回。
 */
@Composable
fun AdjustPriceRecordsCarsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Wrapping the callbacks lets the effect and NavBar call the newest lambdas without the effect
    // restarting when a caller passes new ones.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    // Keyed on params, so a new params map rebuilds the route state, and through their keys also
    // resets ids and initialized.
    val routeState = remember(params) { params.toRecordsCarsRouteState() }
    // Seeded from the route, then replaced by each child onChange; a new route discards those
    // edits.
    var ids: List<Long> by remember(routeState) {
        mutableStateOf(routeState.ids)
    }
    // Stays false until the effect has validated the route, so the first frame shows only the nav
    // bar and no list is built from invalid params.
    var initialized: Boolean by remember(routeState) {
        mutableStateOf(false)
    }
    LaunchedEffect(routeState) {
        if (routeState.valid.not()) {
            Uni.showFailToast("参数错误")
            latestOnBack()
            return@LaunchedEffect
        }
        initialized = true
    }
    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                "调价车辆",
                onBackClick = latestOnBack,
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_F0F0F0))
            ) {
                if (initialized) {
                    if (routeState.isBook) {
                        // Stock receives no status or store id; those only feed the car list.
                        Stock(
                            ids = ids.toAnyList(),
                            readOnly = false,
                            modifier = Modifier.fillMaxSize(),
                            onChange = { values -> ids = values.toRecordIds() },
                            onNavigate = latestOnNavigate
                        )
                    } else {
                        cn.valrorio.book.pages.book.adjust_price.records.cars.components.cars.Cars(
                            status = routeState.initialStatus,
                            ids = ids.toAnyList(),
                            storeId = routeState.storeId,
                            readOnly = false,
                            modifier = Modifier.fillMaxSize(),
                            onChange = { values -> ids = values.toRecordIds() },
                            onNavigate = latestOnNavigate
                        )
                    }
                }
            }
        }
    }
}

private data class RecordsCarsRouteState(
    val isBook: Boolean = false,
    val ids: List<Long> = emptyList(),
    val initialStatus: String = "库存",
    val storeId: Long = 0L,
    val valid: Boolean = false
)

private fun Map<String, Any?>.toRecordsCarsRouteState(): RecordsCarsRouteState {
    /**
     * Null here only arises from an unparsable wrapper value, and it is the single case that marks
     * the route invalid.
     */
    val source = toRecordsCarsPageParams() ?: return RecordsCarsRouteState(valid = false)
    val item = source["record"]
        ?: source["item"]
        ?: source["raw"]
    val itemMap = item.toRecordParamMapOrNull() ?: emptyMap()
    /**
     * Right-hand entries win on duplicate keys, so top-level params override the nested record:
     * record {ids:"1,2"} plus {ids:[3]} gives [3].
     */
    val finalSource = itemMap + source
    /**
     * The first non-null alias wins even if it parses to nothing: ids = "" with carIds = "5,6"
     * yields an empty list.
     */
    val ids = (
        finalSource["ids"]
            ?: finalSource["carIds"]
            ?: finalSource["list"]
            ?: finalSource["stockIds"]
            ?: finalSource["stockIDs"]
            ?: finalSource["onSaleIds"]
            ?: finalSource["saleIds"]
            ?: finalSource["soldIds"]
            ?: finalSource["soldIDs"]
            ?: finalSource["saleOutIds"]
        ).toRecordIds()
    val rawStatus = (finalSource["saleStatus"] ?: finalSource["status"] ?: finalSource["type"]).toRecordString()
    /**
     * "sold" in any case, or any text containing 已售 (for example 已售出), maps to 已售; everything
     * else, including empty, maps to 库存.
     */
    val status = when {
        rawStatus == "已售" || rawStatus.contains("已售") || rawStatus.equals("sold", ignoreCase = true) -> "已售"
        else -> "库存"
    }
    /**
     * Missing, non-positive or unparsable store ids fall back to 0L.
     */
    val storeId = (finalSource["storeId"] ?: finalSource["routeStoreId"]).toRecordLongOrNull()
    return RecordsCarsRouteState(
        isBook = finalSource["isBook"].toRecordBoolean(defaultValue = true),
        ids = ids,
        initialStatus = status,
        storeId = storeId ?: 0L,
        valid = true
    )
}

private fun Map<String, Any?>.toRecordsCarsPageParams(): Map<String, Any?>? {
    // An empty map counts as valid and yields defaults: stock list, no ids.
    if (isEmpty()) {
        return this
    }
    if (containsKey("isBook") || containsKey("ids")) {
        return this
    }
    val raw = get("param")
        ?: get("params")
        ?: get("rawParam")
        ?: get("data")
        ?: get("pageParams")
    // No wrapper key keeps this map; a wrapper that cannot become a map returns null.
    return if (raw != null) raw.toRecordParamMapOrNull() else this
}

/**
 * Null becomes an empty map rather than null; strings must parse as a JSON object, otherwise null.
 * Values taken from a JSONObject stay as JSON types.
 */
private fun Any?.toRecordParamMapOrNull(): Map<String, Any?>? {
    return when (this) {
        null -> emptyMap()
        is Map<*, *> -> this.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> this.keys().asSequence().associateWith { key -> this.opt(key) }
        is String -> this.trim().takeIf { it.isNotEmpty() }?.let { text ->
            runCatching { JSONObject(text).toRecordParamMapOrNull() }.getOrNull()
        }
        else -> null
    }
}

private fun Any?.toRecordBoolean(defaultValue: Boolean): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase()) {
            "1", "true", "yes", "y" -> true
            "0", "false", "no", "n" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * List and JSONArray input keeps the first occurrence of each id and drops non-positive or
 * unparsable entries.
 */
private fun Any?.toRecordIds(): List<Long> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.toRecordLongOrNull() }.distinct()
        is JSONArray -> (0 until this.length()).mapNotNull { index -> this.opt(index).toRecordLongOrNull() }.distinct()
        is Number -> listOf(this.toLong()).filter { it > 0L }
        is String -> parseRecordIds(this)
        else -> emptyList()
    }
}

/**
 * Doubles truncate (12.9 becomes 12), but a string like "12.0" fails toLongOrNull and gives null.
 */
private fun Any?.toRecordLongOrNull(): Long? {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull()
        else -> null
    }?.takeIf { it > 0L }
}

private fun Any?.toRecordString(): String {
    return when (this) {
        // JSONObject.NULL becomes "" instead of the text "null".
        null, JSONObject.NULL -> ""
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> ""
    }.trim()
}

private fun parseRecordIds(value: String): List<Long> {
    val text = value.trim()
    if (text.isEmpty()) {
        return emptyList()
    }
    // A bracketed string is parsed as a JSON array; malformed text gives an empty list.
    if (text.startsWith("[") && text.endsWith("]")) {
        return runCatching {
            JSONArray(text).toRecordIds()
        }.getOrDefault(emptyList())
    }
    // Otherwise comma-separated: "3, 0, 3, x, 5" gives [3, 5].
    return text.split(",")
        .mapNotNull { item -> item.trim().toLongOrNull() }
        .filter { it > 0L }
        .distinct()
}

/**
 * Widens the ids to List<Any> as a new list for the child components' ids parameter.
 */
private fun List<Long>.toAnyList(): List<Any> {
    return map { it }
}
