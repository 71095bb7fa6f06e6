/*
 * Renders a paged prize-record list with pull-to-refresh, and turns loosely typed response values
 * into maps, lists and primitives. PrizeRecord keeps one PrizeRecordPageState and loads the first
 * page when it enters composition. It asks for the next page when the end of the list scrolls into
 * view, and it sets a hook on PrizeRecordController so outside code can reload without the refresh
 * indicator. Tapping a record navigates to the detail route with the record flattened by
 * toRouteMap. The helpers at the bottom accept plain values, JSON text, org.json objects or Kotlin
 * collections, and they return defaults rather than throwing.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_record

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordData
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordItem
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordLikeGroupItem
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordLikeItem
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordResultItem

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

private const val DETAIL_ROUTE = "pages/shop/prize/detail/detail"
private const val PAGE_SIZE = 10

@Composable
fun ShopPrizeComponentsPrizeRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // A PrizeRecordController passed in params is reused, and any other value gives a fresh one.
    // remember has no keys, so a later params map with a different controller is ignored.
    val controller = remember {
        (params["controller"] as? PrizeRecordController) ?: PrizeRecordController()
    }
    PrizeRecord(controller = controller, onNavigate = onNavigate)
}

@Composable
fun PrizeRecord(
    controller: PrizeRecordController = remember { PrizeRecordController() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The state is not keyed on the controller, so records survive a controller change within the
    // same composition.
    val state = remember { PrizeRecordPageState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // This becomes true once the first item has scrolled off, or once it has scrolled at least 100
    // pixels. For example, index 0 at offset 99 stays false and offset 100 turns true.
    // derivedStateOf recomposes only when the boolean flips.
    val showToTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100 }
    }
    val shouldLoadMore by remember {
        derivedStateOf {
            // This gives -1 when nothing is visible. The footer sits at index records.size, so it
            // satisfies the check as well. With 10 records (lastIndex 9), showing item 9 or the
            // footer asks for more, unless the last page is reached or a load is running.
            val lastIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            state.records.isNotEmpty() && lastIndex >= state.records.lastIndex && !state.isLastPage && !state.isLoading
        }
    }

    DisposableEffect(controller) {
        // The controller hook reloads through refresh(showRefreshing = false) and then jumps to the top.
        // The hook is reset to a no-op on dispose, so a retained controller never drives a scope
        // that has gone.
        controller.getData = {
            scope.launch {
                state.refresh(showRefreshing = false)
                listState.scrollToItem(0, 0)
            }
        }
        onDispose { controller.getData = {} }
    }

    // Keyed on Unit, this runs once each time the page enters composition. Whether a load actually
    // happens is left to loadFirstPageIfNeeded.
    LaunchedEffect(Unit) {
        state.loadFirstPageIfNeeded()
    }

    // The effect restarts only when the flag changes, so loadMore runs on each switch to true, not
    // on every scroll frame.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) state.loadMore()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Refresher(
            refreshing = state.refreshing,
            onRefresh = {
                scope.launch {
                    // A user pull uses showRefreshing = true, unlike the controller hook above. The
                    // scroll runs only after refresh returns, so the jump follows the new data.
                    state.refresh(showRefreshing = true)
                    listState.scrollToItem(0, 0)
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0)),
                state = listState,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An empty list shows only the placeholder, with no footer. shouldLoadMore also
                // needs records, so no page load is triggered from here.
                if (state.records.isEmpty()) {
                    item(key = "prize_record_empty") {
                        PrizeRecordEmpty()
                    }
                } else {
                    // The id, num and prizeType triple must be unique across records, because
                    // LazyColumn requires distinct keys.
                    itemsIndexed(
                        state.records,
                        key = { _, item -> "${item.id}_${item.num}_${item.prizeType}" }
                    ) { index, record ->
                        PrizeRecordItem(
                            item = record,
                            index = index,
                            onItemClick = { onNavigate(DETAIL_ROUTE, record.toRouteMap()) }
                        )
                    }

                    item(key = "prize_record_load_more") {
                        // The idle footer text depends on isLastPage, and the loading text is
                        // passed first.
                        val text = if (state.isLastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"
                        LoadMore(
                            loading = state.loadingMore,
                            showNoMore = true,
                            loadingText = listOf("正在拼命拉取...", text),
                            bottomMarginOverride = 0f
                        )
                    }
                }
            }
        }

        if (showToTop) {
            // indication = null removes the ripple from this floating button.
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = 70.dp)
                    .size(42.5.dp)
                    .clip(CircleShape)
                    .alpha(0.8f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // This scroll is animated, unlike the instant scrollToItem used after a
                        // refresh.
                        scope.launch { listState.animateScrollToItem(0, 0) }
                    },
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun PrizeRecordEmpty() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(100.dp))
        Image(
            painter = painterResource(id = R.drawable.no_info),
            contentDescription = null,
            modifier = Modifier.size(90.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Builds the route parameters from plain maps and lists only. Nested records keep phone, pname and
 * time, and each like group keeps its phone plus a phone/time list.
 */
private fun PrizeRecordData.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "prizeType" to prizeType,
        "status" to status,
        "num" to num,
        "likeCount" to likeCount,
        "recordList" to recordList.map {
            mapOf(
                "phone" to it.phone,
                "pname" to it.pname,
                "time" to it.time
            )
        },
        "likeList" to likeList.map { like ->
            mapOf(
                "phone" to like.phone,
                "likes" to like.likes.map {
                    mapOf("phone" to it.phone, "time" to it.time)
                }
            )
        }
    )
}

/**
 * Uses "code" first and falls back to "status", then 0. For example, {"status":"200"} gives 200,
 * and {"code":"x","status":1} gives 1 because "x" does not parse.
 */
internal fun responseCode(map: Map<String, Any?>): Int {
    return asInt(map["code"], asInt(map["status"]))
}

// Unwraps nested "data" fields, at most four levels deep.
internal fun extractDataNode(value: Any?): Any? {
    // Each round parses JSON text and steps into "data". It stops at the first value that is not a
    // map or has no "data" key, and it returns that value unparsed, so a JSON string stays a
    // string. For example, {"data":{"data":[1]}} yields [1].
    var current = value
    repeat(4) {
        val currentMap = asMap(parseJsonValue(current)) ?: return current
        if (!currentMap.containsKey("data")) return current
        current = currentMap["data"]
    }
    // After four unwrappings the value is returned even if it still holds a "data" key.
    return current
}

internal fun parseJsonValue(value: Any?): Any? {
    if (value !is String) return value
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return value

    // Only text starting with { or [ after trimming is parsed. If parsing fails, the original
    // untrimmed string is returned.
    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
        try {
            return if (trimmed.startsWith("{")) {
                JSONObject(trimmed)
            } else {
                JSONArray(trimmed)
            }
        } catch (e: Exception) {
            return value
        }
    }

    return value
}

/**
 * Elements that are not maps are dropped, and any other input yields an empty list.
 */
internal fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (val parsed = parseJsonValue(value)) {
        is List<*> -> parsed.mapNotNull { asMap(it) }
        is JSONArray -> buildList {
            for (i in 0 until parsed.length()) {
                asMap(parsed.opt(i))?.let { add(it) }
            }
        }
        else -> emptyList()
    }
}

internal fun asMap(value: Any?): Map<String, Any?>? {
    return when (val parsed = parseJsonValue(value)) {
        is Map<*, *> -> parsed as Map<String, Any?>
        is JSONObject -> {
            // The JSONObject is copied into a linked map in keys() order. Values keep their
            // org.json types, including nested JSONObject, JSONArray and JSONObject.NULL.
            val map = linkedMapOf<String, Any?>()
            val keys = parsed.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = parsed.opt(key)
            }
            map
        }
        else -> null
    }
}

private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        // JSONObject.NULL counts as missing, the same as Kotlin null.
        null, JSONObject.NULL -> default
        is String -> value
        is Number -> value.toString()
        is Boolean -> if (value) "true" else "false"
        else -> default
    }
}

/**
 * Decimals are truncated toward zero, and Long values outside Int range wrap when narrowed.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: default
        else -> default
    }
}

/**
 * This behaves like asInt but widens to Long, so "3.7" gives 3 and non-numeric text gives the
 * default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.toDoubleOrNull()?.toLong() ?: default
        else -> default
    }
}

internal fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> default
        }
        else -> default
    }
}
