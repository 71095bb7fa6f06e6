/*
 * Loads the active auxiliary-accounting items of one type for a bookset and lets the user pick
 * one; the pick is broadcast as a sticky event and the page closes. AddAssistcheckPage reads bsId,
 * id, typeIndex and event from params, and a LaunchedEffect runs loadItems, which resolves the
 * bookset, calls fetchAssistcheckItems on the IO dispatcher and stores the result in state.
 * AssistcheckScreen and AssistcheckRow draw that list. The response goes through lenient
 * converters that accept maps, org.json values or JSON text and turn nested JSON into plain Kotlin
 * maps and lists.
 */
package cn.valrorio.finance.pages.bookset.add.assistcheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun AddAssistcheckPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    val logger = remember { Logger("AddAssistcheck") }
    // Kept as mutable state so loadItems can write the resolved bookset id back; keying on params
    // resets it when a new params map arrives.
    var bsId by remember(params) { mutableStateOf(asLong(params["bsId"])) }
    val typeId = remember(params) { asLong(params["id"]) }
    // A missing typeIndex becomes -1, since asLong(null, -1L) returns the default; it is passed
    // through unchanged in the selection event.
    val typeIndex = remember(params) { asLong(params["typeIndex"], -1L).toInt() }
    // A missing or blank event name falls back to "voucher.ac", so the sticky event always has a
    // name.
    val eventName = remember(params) { asString(params["event"]).ifBlank { "voucher.ac" } }
    var items by remember { mutableStateOf(emptyList<AssistcheckItem>()) }

    suspend fun loadItems() {
        val userId = userService.runtimeUserId
        // Falls back to the current bookset when no valid bsId was passed in
        val targetBsId = bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
        bsId = targetBsId
        // If any of the three ids is zero or negative, the list is cleared and no request is made.
        if (userId <= 0L || targetBsId <= 0L || typeId <= 0L) {
            items = emptyList()
            return
        }
        try {
            Uni.showLoading()
            // The request runs on the IO dispatcher; the result is assigned to state back on the
            // caller's context.
            val nextItems = withContext(Dispatchers.IO) { fetchAssistcheckItems(userId, targetBsId, typeId) }
            Uni.hideLoading()
            items = nextItems
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[AddAssistcheck] 加载辅助核算失败", e.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    // Runs once per params value; a new params map cancels the running load and starts another.
    LaunchedEffect(params) {
        loadItems()
    }

    // Remembered on its inputs so each row's remembered click lambda stays stable. The event is
    // fired before onBack, so the listener gets the selection before the page closes.
    val onItem = remember(eventName, typeId, typeIndex, onBack) {
        { item: AssistcheckItem ->
            EventUtil.fireSticky(eventName, mapOf(
                "id" to item.id,
                "num" to item.num,
                "name" to item.name,
                "typeId" to typeId,
                "typeIndex" to typeIndex
            ))
            onBack()
        }
    }

    AssistcheckScreen(
        items = items,
        onBack = onBack,
        onItem = onItem
    )
}

@Composable
private fun AssistcheckScreen(
    items: List<AssistcheckItem>,
    onBack: () -> Unit,
    onItem: (AssistcheckItem) -> Unit
) {
    val bgColor = colorResource(R.color.color_F0F0F0)
    Column(modifier = Modifier.fillMaxSize().background(bgColor)) {
        NavBar(title = "选择辅助核算项目", onBackClick = onBack)
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(bgColor)) {
            LazyColumn(modifier = Modifier.fillMaxSize().background(bgColor)) {
                // An empty list shows an explanation in its place; the trailing spacer is still
                // added.
                if (items.isEmpty()) item {
                    Text(
                        text = "辅助核算项就是您设定多个分类账项,以便于账目统计的查看。一般由会计统一设置",
                        color = colorResource(R.color.color_A5A5A5),
                        fontSize = displayService.getFontSize(14f).sp,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 17.5f.dp, vertical = 20.dp)
                    )
                }
                // Item ids serve as LazyColumn keys, so ids must be unique within the list.
                items(items.size, key = { items[it].id }) { index ->
                    val item = items[index]
                    AssistcheckRow(
                        item = item,
                        onClick = remember(item, onItem) { { onItem(item) } }
                    )
                }
                item { Spacer(modifier = Modifier.height(200.dp)) }
            }
        }
    }
}

@Composable
private fun AssistcheckRow(item: AssistcheckItem, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state replaces the ripple, which is turned off with indication = null, and
    // switches the row background.
    val pressed by interactionSource.collectIsPressedAsState()
    val bgColor = colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF)

    Column(
        modifier = Modifier.fillMaxWidth().background(bgColor)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the name is shown, on one line with an ellipsis; num is carried only in the
            // event.
            Text(
                text = item.name,
                modifier = Modifier.weight(1f).padding(start = 17.5f.dp, end = 17.5f.dp),
                color = colorResource(R.color.color_454545),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 0.5f.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * A non-200 code returns an empty list instead of throwing, so only exceptions from post reach the
 * caller's catch. A missing data or list also gives an empty list, and records whose isUsing is
 * not truthy are dropped.
 */
private suspend fun fetchAssistcheckItems(userId: Long, bsId: Long, typeId: Long): List<AssistcheckItem> {
    val res = httpManager.post<Map<String, Any?>>("finance/assistcheck/get", mapOf("uid" to userId, "bsId" to bsId, "id" to typeId))
    if (responseCode(res) != 200) return emptyList()
    val data = asMap(res["data"])
    return asRecordList(data?.get("list"))
        .filter { asBoolean(it["isUsing"]) }
        .map { AssistcheckItem(asLong(it["id"]), asString(it["num"]), asString(it["name"])) }
}

// Prefers "code", falls back to "status"
private fun responseCode(res: Map<String, Any?>): Int = asInt(res["code"], asInt(res["status"], 0))

/**
 * Keys are turned into strings. A String is parsed as a JSON object, and a parse failure yields
 * null rather than an exception.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Anything that is not a list, array, JSONArray or parsable JSON array text becomes an empty list.
 */
private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Elements that cannot be read as maps are skipped, not kept as nulls.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    return asListValue(value).mapNotNull { asMap(it) }
}

private fun asString(value: Any?): String {
    return when (value) {
        // JSONObject.NULL is handled like null; maps, lists and other objects also yield an empty
        // string.
        null, JSONObject.NULL -> ""
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

// Accepts numbers, numeric strings (including decimals) and booleans
private fun asLong(value: Any?, default: Long = 0L): Long {
    // For example "12.9" fails toLongOrNull, parses as a double and truncates to 12; "abc" returns
    // the default; true gives 1.
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong but returns an Int, so "200" and 200.0 both give 200.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Strings count as true only when they are exactly "true" or "1", so "TRUE" is false. Numbers are
 * truncated first, so 0.5 is false.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> default
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // A linked map keeps the keys in the order the JSONObject iterator returns them.
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Nested values are converted recursively through toJsonValue.
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { opt(it).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes a real null, so the as* helpers see missing and null fields the
        // same way.
        null, JSONObject.NULL -> null
        is JSONObject -> this.toMap()
        is JSONArray -> this.toListValue()
        else -> this
    }
}
