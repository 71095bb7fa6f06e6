/*
 * Shows a paged list of sent SMS records under a total-count header, with pull-to-refresh, loading
 * on scroll and a back-to-top button, and provides lenient converters for loosely typed response
 * values. The page reads records, total and the loading flags from a remembered SmsLogPageState
 * and asks it to load the first page once, more pages on scroll, a refresh on pull, and a
 * user-info refresh on disposal. The converters accept Maps, Lists, JSONObject and JSONArray
 * values, or JSON text in strings, and fall back to defaults instead of throwing.
 */
package cn.valrorio.shop.pages.shop.prize.sms_log

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.prize.sms_log.components.SmsLogItem

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

private const val PAGE_SIZE = 10

/**
 * Lays out a NavBar above a weighted Box, so the list takes all remaining height. The state object
 * lives only while the page is in composition and is created again when the page is re-entered.
 */
@Composable
fun ShopPrizeSmsLogPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val state = remember { SmsLogPageState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Offsets are in pixels. The button appears once the summary row has scrolled out of view or
    // is scrolled at least 100 px. Through derivedStateOf, recomposition happens only when this
    // boolean flips, not on every scroll frame.
    val showTop by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100
        }
    }

    // Item 0 is the summary, so the last record sits at index records.lastIndex + 1
    val shouldLoadMore by remember {
        derivedStateOf {
            // With 10 records the rows sit at indexes 1 to 10 and the footer at 11, so loadIndex
            // is 10 and loading fires once the last record is visible. The -1 fallback keeps this
            // false before any layout.
            val lastIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            val loadIndex = state.records.lastIndex + 1
            // Without the isNotEmpty check, an empty list would give loadIndex 0, and a visible
            // summary row would start loading more before the first page arrives.
            state.records.isNotEmpty() &&
                lastIndex >= loadIndex &&
                !state.isLastPage &&
                !state.isLoading
        }
    }

    // The Unit key runs this once for each entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        state.loadFirstPageIfNeeded()
    }

    // Keyed on the boolean, the effect restarts only when the value changes. A value that stays
    // true does not fire again, so the next load needs the flag to drop and rise.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            state.loadMore()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Launched from onDispose on the remembered scope, which is being cancelled as the
            // page leaves composition, so it runs detached from that scope's job to complete.
            scope.launch(NonCancellable) {
                state.refreshUserInfoOnDisappear()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "短信发送记录",
            onBackClick = onBack
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            Refresher(
                refreshing = state.refreshing,
                onRefresh = {
                    scope.launch {
                        // The scroll to the top waits until refresh returns, so the list is reset
                        // only after the new data is in place.
                        state.refresh(showRefreshing = true)
                        listState.scrollToItem(0)
                    }
                },
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(id = R.color.color_F0F0F0)),
                    state = listState,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    item(key = "sms_log_summary") {
                        SmsLogSummary(total = state.total)
                    }

                    if (state.records.isEmpty()) {
                        item(key = "sms_log_empty") {
                            SmsLogEmpty()
                        }
                    } else {
                        // The index in the key keeps keys unique when two records share time,
                        // phone and num, because LazyColumn rejects duplicate keys.
                        itemsIndexed(
                            items = state.records,
                            key = { index, item -> "${index}_${item.time}_${item.phone}_${item.num}" }
                        ) { _, item ->
                            SmsLogItem(item = item)
                        }

                        // The footer exists only when there are records. Its second text switches
                        // between the no-more and pull-up messages on isLastPage.
                        item(key = "sms_log_load_more") {
                            LoadMore(
                                loading = state.loadingMore,
                                showNoMore = true,
                                loadingText = listOf("正在拼命拉取...", if (state.isLastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --")
                            )
                        }
                    }
                }
            }

            if (showTop) {
                // Remembered inside the if, so a new source is created each time the button
                // reappears. indication = null removes the click ripple.
                val interactionSource = remember { MutableInteractionSource() }
                Image(
                    painter = painterResource(id = R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(CircleShape)
                        .alpha(0.8f)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            scope.launch {
                                listState.animateScrollToItem(0)
                            }
                        },
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/**
 * Fixed at 50 dp, with equal weighted spacers above and below to centre the count and caption
 * vertically. Font sizes pass through the display service's getFontSize.
 */
@Composable
private fun SmsLogSummary(total: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = "${total}条",
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "最近30天已发送成功总计",
            modifier = Modifier.padding(top = 2.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(15f).sp
        )

        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * A placeholder image set 100 dp down, shown in place of the records when none are loaded.
 */
@Composable
internal fun SmsLogEmpty() {
    Column(
        modifier = Modifier.fillMaxWidth(),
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
 * Prefers "code", then "status", then 0. For {"status":"200"} the missing code falls back to asInt
 * on "200", giving 200. A non-numeric code such as "ok" also falls back to status.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt(0))
}

// Unwraps nested "data" fields, at most four levels deep
internal fun Any?.extractDataNode(): Any? {
    var current = this
    repeat(4) {
        // Each level is re-parsed, so a "data" field that holds JSON text is decoded before
        // descending. When a level has no "data", the unparsed value is returned. For example,
        // {"data":"[1]"} yields the string "[1]".
        val map = current.parseJsonValue().asMap()
        if (map == null || !map.containsKey("data")) return current
        current = map["data"]
    }
    return current
}

/**
 * Only strings whose trimmed text starts with { or [ are parsed. Malformed JSON and all other
 * strings come back as the original, untrimmed value, and non-strings pass through unchanged.
 */
private fun Any?.parseJsonValue(): Any? {
    val value = this
    return when (value) {
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) {
                value
            } else when {
                text.startsWith("{") -> try { JSONObject(text) } catch (_: Exception) { value }
                text.startsWith("[") -> try { JSONArray(text) } catch (_: Exception) { value }
                else -> value
            }
        }
        else -> value
    }
}

/**
 * Elements that are neither maps nor object JSON are dropped, and any non-list input gives an
 * empty list rather than null.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> {
    val parsed = parseJsonValue()
    return when (parsed) {
        is List<*> -> parsed.mapNotNull { it.asMap() }
        is JSONArray -> (0 until parsed.length()).mapNotNull { parsed.opt(it).asMap() }
        else -> emptyList()
    }
}

/**
 * The Map cast is unchecked, so non-String keys are not detected here. A JSONObject is copied in
 * its key iteration order. Nested values stay JSONObject or JSONArray, and JSON null stays
 * JSONObject.NULL.
 */
@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? {
    val parsed = parseJsonValue()
    return when (parsed) {
        is Map<*, *> -> parsed as Map<String, Any?>
        is JSONObject -> {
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

/**
 * JSON null, nested objects and arrays all become defaultValue rather than their JSON text.
 * Numbers use toString, so 3.0 gives "3.0".
 */
internal fun Any?.asString(defaultValue: String = ""): String {
    val value = this
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> if (value) "true" else "false"
        else -> defaultValue
    }
}

/**
 * Fractions truncate toward zero, so "12.9" and 12.9 both give 12. Doubles beyond the Int range
 * clamp to its bounds, while a Long keeps only its low 32 bits. Booleans give defaultValue.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
    val value = this
    return when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * A number is true when its Int part is nonzero, so 0.5 gives false. Strings are trimmed and
 * compared case-insensitively, and any unlisted text gives defaultValue.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    val value = this
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
