/*
 * Shows the subject categories for the current bookset, loaded from a server endpoint and filtered
 * by a type value. PropertyList turns a loosely typed navigation map into typed arguments for
 * StatSubjectsPropertyListComponent. That component keeps the list, the loading flags and the
 * bookset id in remembered state, and it calls loadData from a LaunchedEffect when the load signal
 * rises or from pull-to-refresh. loadData resolves the bookset id, posts the date range and
 * keyword, normalizes the response with the as* helpers and stores the filtered categories. The
 * isLoading flag lets only one load run at a time, because a call made during a load returns at
 * once.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.subjects.components.tree.SubjectsTree

import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PropertyList(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // A missing "active" key means active, and a missing "loadSignal" key means 1, so a bare map
    // loads once because 1 is greater than the starting lastLoadedSignal of 0. A present but
    // unparseable loadSignal becomes 0 and never loads.
    StatSubjectsPropertyListComponent(
        type = asString(params["type"], "0"),
        param = toStatSubjectsPropertyListParam(params),
        active = asBoolean(params["active"], !params.containsKey("active")),
        loadSignal = asInt(params["loadSignal"], if (params.containsKey("loadSignal")) 0 else 1),
        showLoading = asBoolean(params["showLoading"], false),
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun StatSubjectsPropertyListComponent(
    type: Any? = 0,
    param: StatSubjectsPropertyListParam = StatSubjectsPropertyListParam(),
    active: Boolean = false,
    loadSignal: Int = 0,
    showLoading: Boolean = false,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("StatSubjectsPropertylist") }
    val scope = rememberCoroutineScope()
    val userId = remember { getUserService().getRuntimeUserId() }
    val listState = rememberLazyListState()
    val catas = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Seeded once from the service; ensureContext rewrites it only when it is not positive at load
    // time.
    val bsId = remember { mutableLongStateOf(getBooksetManagerService().getCurrentBsId()) }
    // Holds the highest signal already served. A change of type or param alone restarts the effect
    // but returns early unless loadSignal also rose.
    val lastLoadedSignal = remember { mutableIntStateOf(0) }

    LaunchedEffect(active, loadSignal, type, param) {
        if (!active || loadSignal <= lastLoadedSignal.intValue) return@LaunchedEffect
        // Waits for any running load, such as a refresh, to finish first, since loadData returns
        // without work while isLoading is true and the signal would otherwise be marked as served
        // with nothing loaded.
        snapshotFlow { isLoading.value }.first { !it }
        // Recorded before loading, so a failed load is not retried for the same signal.
        lastLoadedSignal.intValue = loadSignal
        loadData(
            userId = userId,
            logger = logger,
            isLoading = isLoading,
            isRefreshing = isRefreshing,
            bsId = bsId,
            catas = catas,
            param = param,
            type = type,
            showLoading = showLoading,
            isRefresh = false
        )
    }

    // Keyed on param and type so the lambda captures the current values. A refresh never shows the
    // global loading dialog, and it does nothing while another load runs.
    val onRefresh = remember(scope, param, type, logger) {
        {
            scope.launch {
                loadData(
                    userId = userId,
                    logger = logger,
                    isLoading = isLoading,
                    isRefreshing = isRefreshing,
                    bsId = bsId,
                    catas = catas,
                    param = param,
                    type = type,
                    showLoading = false,
                    isRefresh = true
                )
            }
            // Makes the lambda return Unit instead of the launched Job, matching () -> Unit.
            Unit
        }
    }

    PropertyListContent(
        list = catas.value,
        param = param,
        isLoading = isLoading.value,
        isRefreshing = isRefreshing.value,
        listState = listState,
        onRefresh = onRefresh,
        onNavigate = onNavigate
    )
}

/**
 * Prefers the service's current id, then the stored "lastBooksetId", then 0 when the read throws.
 * The result is written into bsId so later loads reuse it when it is positive.
 */
private suspend fun ensureContext(bsId: MutableLongState): Long {
    val booksetService = getBooksetManagerService()
    val current = booksetService.getCurrentBsId()
    if (current > 0) {
        bsId.longValue = current
        return current
    }
    val lastBsId = try {
        asLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L))
    } catch (_: Throwable) {
        0L
    }
    bsId.longValue = lastBsId
    return lastBsId
}

/**
 * Both sides are compared as strings, so a type of 1 matches an entry type of "1". A null or blank
 * type becomes "", which matches entries whose type is missing or blank.
 */
private fun filterCatasByType(type: Any?, list: List<Map<String, Any?>>): List<Map<String, Any?>> {
    val targetType = asString(type)
    return list.filter { asString(it["type"]) == targetType }
}

private suspend fun loadData(
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    bsId: MutableLongState,
    catas: MutableState<List<Map<String, Any?>>>,
    param: StatSubjectsPropertyListParam,
    type: Any?,
    showLoading: Boolean,
    isRefresh: Boolean
) {
    // Guard that keeps loads from overlapping; callers that need the load must wait for this flag
    // themselves, as the LaunchedEffect does.
    if (isLoading.value) return
    isLoading.value = true
    if (isRefresh) isRefreshing.value = true
    if (showLoading) Uni.showLoading()
    try {
        val targetBsId = bsId.longValue.takeIf { it > 0 } ?: ensureContext(bsId)
        // With no user or bookset, no request is sent and the list is cleared.
        if (userId <= 0L || targetBsId <= 0L) {
            catas.value = emptyList()
        } else {
            val response = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(
                    "finance/stat/subject/cata/get",
                    mapOf(
                        "uid" to userId,
                        "bsId" to targetBsId,
                        "sdate" to param.sdate,
                        "edate" to param.edate,
                        "keyword" to param.keyword
                    )
                )
            }
            // Success is judged by "code" or, failing that, "status", so 200 and "200" both pass.
            if (responseCode(response) == 200) {
                val data = asMap(response["data"])
                val rawCatas = asList(data?.get("catas"))
                // Entries that cannot be read as maps are dropped.
                val allCatas = rawCatas.mapNotNull { asMap(it) }
                catas.value = filterCatasByType(type, allCatas)
            } else {
                // On a server error the previous list stays on screen; the server's msg is shown,
                // or a fixed fallback when it is missing or blank.
                Uni.showToast(asString(response["msg"], "加载失败"))
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation, for example when the composable leaves, is not reported
        // as a network error; the finally block still clears the flags.
        throw error
    } catch (error: Exception) {
        logger.error("[StatSubjectsPropertylist] getData failed", error.message ?: error)
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs on every path, so the flags reset even after errors or cancellation, and the dialog
        // is hidden only if this call showed it.
        if (showLoading) Uni.hideLoading()
        isLoading.value = false
        isRefreshing.value = false
    }
}

@Composable
private fun PropertyListContent(
    list: List<Map<String, Any?>>,
    param: StatSubjectsPropertyListParam,
    isLoading: Boolean,
    isRefreshing: Boolean,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // While the list is empty only the empty state is shown, so pull-to-refresh is available
        // only once there are rows.
        if (list.isEmpty()) {
            EmptyState(isLoading = isLoading)
        } else {
            Refresher(
                refreshing = isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.color_F0F0F0)),
                    state = listState
                ) {
                    item {
                        SubjectsTree(
                            params = mapOf(
                                "menuList" to list,
                                "sdate" to param.sdate,
                                "edate" to param.edate
                            ),
                            onNavigate = onNavigate
                        )
                    }
                    item { }
                }
            }
        }
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading = isLoading, emptyWidth = 60.dp, emptyHeight = 75.dp)
}

private fun toStatSubjectsPropertyListParam(params: Map<String, Any?>): StatSubjectsPropertyListParam {
    // Reads the dates and keyword from a nested "param" map or JSON string when present, otherwise
    // from the top-level map.
    val raw = asMap(params["param"]) ?: params
    return StatSubjectsPropertyListParam(
        sdate = asString(raw["sdate"]),
        edate = asString(raw["edate"]),
        keyword = asString(raw["keyword"])
    )
}

private fun responseCode(response: Map<String, Any?>): Int {
    // Falls back to "status" and then to 0 when neither key is numeric.
    return asInt(response["code"], asInt(response["status"]))
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = ArrayList<Any?>(length())
    for (i in 0 until length()) {
        list.add(opt(i).toJsonValue())
    }
    return list
}

/**
 * Converts JSONObject.NULL to null and turns nested JSON objects and arrays into maps and lists
 * recursively.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are stringified; a string is parsed as a JSON object, and unparseable input or other
 * types give null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry ->
            entry.key.toString() to entry.value.toJsonValue()
        }
        is JSONObject -> value.toMap()
        is String -> try { JSONObject(value).toMap() } catch (_: Throwable) { null }
        else -> null
    }
}

/**
 * A string is parsed as a JSON array; failures and other types give an empty list, never null.
 */
private fun asList(value: Any?): List<Any?> {
    return when (value) {
        is Collection<*> -> value.map { it.toJsonValue() }
        is Array<*> -> value.map { it.toJsonValue() }
        is JSONArray -> value.toListValue()
        is String -> try { JSONArray(value).toListValue() } catch (_: Throwable) { emptyList() }
        else -> emptyList()
    }
}

/**
 * Blank strings and non-scalar values such as maps fall back to defaultValue; numbers and booleans
 * use toString.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numeric strings with a fraction are truncated through Double, so "12.7" gives 12.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong, so "200" gives 200 and "3.9" gives 3.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Only "1" or "true" in any case, after trimming, count as true; any other string, such as "yes",
 * gives false rather than defaultValue.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toLong() != 0L
        is String -> value.trim() == "1" || value.trim().equals("true", true)
        else -> defaultValue
    }
}
