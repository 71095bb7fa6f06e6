/*
 * Loads the first page of sold bills into Compose state holders and converts loosely typed JSON,
 * map, collection or object values into plain maps, lists and scalars. loadFirstPage sets the
 * loading flags and pushes the filter into bookSoldBillService. It then fetches on Dispatchers.IO
 * and writes the list, paging flag and condition back before notifying the callbacks. The shared
 * requestSerial decides which request may write results or clear the flags. The converters map
 * JSONObject.NULL to null and fall back to defaults or null rather than throwing.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Starts the first-page load of the sold bill list, guarded by the loading flags, and applies the result.
// Results of a request that is no longer the latest one are dropped.
internal fun loadFirstPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    requestSerial: MutableState<Long>,
    pageNum: MutableIntState,
    logger: Logger,
    soldParams: MutableState<SoldFilterParams>,
    billList: MutableState<List<Bill>>,
    noMore: MutableState<Boolean>,
    soldCondition: MutableState<SoldCondition>,
    initialTargetApplied: MutableState<Boolean>,
    selected: MutableState<Boolean>,
    wholesale: MutableState<Boolean>,
    targetId: MutableState<Long>,
    selectedBillIds: MutableState<List<Long>>,
    latestOnShareBillsChange: State<(SoldSoldShareBillsPayload) -> Unit>,
    latestOnBillsChange: State<(SoldBillsChangePayload) -> Unit>,
    latestOnSoldParamChange: State<(SoldFilterParams) -> Unit>,
    showGlobalLoading: Boolean,
    isRefresh: Boolean,
    force: Boolean
) {
    // Without force, a call made while any load is running is dropped; a refresh caller still has
    // its refreshing flag cleared so the indicator does not stay on.
    if (!force && (isLoading.value || isLoadingMore.value)) {
        if (isRefresh) isRefreshing.value = false
        return
    }
    // This id is checked against requestSerial after the fetch, on failure and in finally; only
    // while they match does this request touch shared state.
    val requestId = nextRequestSerial(requestSerial)
    isLoading.value = true
    isRefreshing.value = isRefresh
    isLoadingMore.value = false
    pageNum.intValue = 1
    if (showGlobalLoading) {
        Uni.showLoading()
    }
    scope.launch {
        try {
            bookSoldBillService.updateSoldParams { params ->
                params.applyCommonSoldParamsFrom(soldParams.value)
            }

            // 展示层只负责把这一页的 SoldBillListResult 拆成列表、分页状态、列表条件和首批选中。
            val result = withContext(Dispatchers.IO) {
                FirstPageResultLoader()()
            }
            if (requestId != requestSerial.value) return@launch

            val bills = result.list
            billList.value = bills
            pageNum.intValue = 1
            // For example, with a pageSize of 20 and 12 bills returned, this gives true even when
            // lastPage is false.
            noMore.value = result.lastPage || bills.size < result.pageSize
            soldCondition.value = result.condition
            applyInitialTargetSelection(
                initialTargetApplied,
                selected,
                wholesale,
                targetId,
                selectedBillIds,
                billList,
                latestOnShareBillsChange,
                bills,
            )
            emitBillsChange(billList, latestOnBillsChange, bills.size)
            emitSoldParamChange(latestOnSoldParamChange, soldParams)
        } catch (e: Throwable) {
            // Cancellation is rethrown so it propagates instead of being logged as a load failure.
            if (e is CancellationException) throw e
            if (requestId != requestSerial.value) return@launch
            logger.error("[CommonSold] loadFirstPage error", e.message ?: "")
            billList.value = emptyList<Bill>()
            // On failure the list is emptied but noMore stays false.
            noMore.value = false
            emitBillsChange(billList, latestOnBillsChange, 0)
        } finally {
            // A stale request must not end the loading state of the request that replaced it,
            // while the global overlay is hidden in every case to pair with the show above.
            if (requestId == requestSerial.value) {
                isLoading.value = false
                isRefreshing.value = false
                isLoadingMore.value = false
            }
            if (showGlobalLoading) {
                Uni.hideLoading()
            }
        }
    }
}

// JSON and reflection conversion helpers for loosely typed values.

internal fun asMap(value: Any?): Map<String, Any?>? {
    // Map keys are stringified and nested JSON values are unwrapped. A String is parsed as a JSON
    // object and gives null if parsing fails, and any other object is read field by field.
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v.toJsonValue() }
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        is Number, is Boolean, is CharSequence -> null
        else -> value.toFieldMap()
    }
}

/**
 * Each element goes through asLong with a default of 0 and only positive ids survive, so [3, "5",
 * 0, "x"] gives [3, 5].
 */
internal fun asLongList(value: Any?): List<Long> {
    if (value == null || value == JSONObject.NULL) return emptyList()
    return when (value) {
        is JSONArray -> value.toListValue().mapNotNull { asLong(it, 0L).takeIf { id -> id > 0 } }
        is Collection<*> -> value.mapNotNull { asLong(it, 0L).takeIf { id -> id > 0 } }
        is Array<*> -> value.mapNotNull { asLong(it, 0L).takeIf { id -> id > 0 } }
        is String -> runCatching {
            JSONArray(value.trim()).toListValue().mapNotNull { asLong(it, 0L).takeIf { id -> id > 0 } }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans produce text; maps, lists and other objects give the default.
 */
internal fun asString(value: Any?, default: String = ""): String = when (value) {
    null, JSONObject.NULL -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Numbers are truncated, so 2.9 gives 2, but the string "2.9" fails toLongOrNull and gives the
 * default.
 */
internal fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    else -> default
}

/**
 * A number is true when its toInt is nonzero, so 0.5 gives false. String matching ignores case but
 * not surrounding spaces.
 */
internal fun asBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
    null, JSONObject.NULL -> default
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> default
    }
    else -> default
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    opt(index).toJsonValue()
}

/**
 * Recursion between this and the two helpers above turns nested JSON trees into plain maps and
 * lists.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}

private fun Any.toFieldMap(): Map<String, Any?>? {
    // Only fields declared on the object's own class are read, not inherited ones. With none left
    // the result is null, so asMap reports no map.
    val fields = javaClass.declaredFields.filter { field ->
        !field.isSynthetic && !java.lang.reflect.Modifier.isStatic(field.modifiers) && field.name != "Companion"
    }
    if (fields.isEmpty()) return null
    return buildMap {
        for (field in fields) {
            // A field whose read throws is left out of the map rather than failing the whole
            // conversion.
            runCatching {
                field.isAccessible = true
                put(field.name, field.get(this@toFieldMap).toJsonValue())
            }
        }
    }
}
