/*
 * Shows the current bookset's custom assist-check types as a Compose list and sends taps to a
 * shared add/edit page. ComponentsTypes keeps the user id, bookset id and list in remembered
 * state. It loads the list through loadList whenever params change, and again 200 ms after each
 * "assistcheck.type" event. loadList posts uid and bsId on the IO dispatcher and checks the
 * response code. It then converts the data with the as* helpers, which accept maps, JSON objects,
 * collections, arrays or JSON text and fall back to defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.types

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The add button and every row both go to this route; the edit case differs only by the extra
 * "item" parameter.
 */
private const val ROUTE_TYPES_ADD = "pages/bookset/assistcheck/components/types/components/types_add/types_add"

@Composable
fun ComponentsTypes(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AssistcheckTypes") }
    val scope = rememberCoroutineScope()
    // This event name is handed to the add/edit page. Null, blank, or values that are neither
    // strings, numbers nor booleans become "assistcheck.type", because asString returns its
    // default for them.
    val event = remember(params) { asString(params["event"], "assistcheck.type").trim().ifEmpty { "assistcheck.type" } }
    // Read once for the screen's lifetime. loadList sends no request while it is 0 or negative.
    val uid = remember { getUserService().getRuntimeUserId() }
    val bsId = remember { mutableStateOf(getBooksetManagerService().getCurrentBsId()) }
    val list = remember { mutableStateOf<List<AssistcheckTypeItem>>(emptyList()) }

    // Re-reads the current bookset id before each load, so the request uses the latest value
    // rather than the one captured at first composition.
    LaunchedEffect(params) {
        bsId.value = getBooksetManagerService().getCurrentBsId()
        loadList(uid, logger, bsId, list)
    }
    DisposableEffect(Unit) {
        // Reload the list whenever an "assistcheck.type" event is emitted
        val subscription = EventUtil.on("assistcheck.type") {
            // The launch runs in the composition's scope, so a reload still waiting on its delay
            // is cancelled when the screen leaves.
            scope.launch {
                delay(200)
                loadList(uid, logger, bsId, list)
            }
        }
        // Unsubscribing with the same handle keeps the listener from outliving the screen.
        onDispose { EventUtil.off("assistcheck.type", subscription) }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F0F0F0))) {
        NavBar(
            title = "自定义类别",
            onBackClick = onBack,
            rightButton = {
                NavRightTextButton("新增类别") { openAddType(onNavigate, event) }
            }
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(id = R.color.color_F0F0F0))
        ) {
            // The key joins id and type, so id 5 with type "Travel" gives "5_Travel". Each id/type
            // pair must therefore be unique within the list, as LazyColumn requires unique keys.
            items(list.value, key = { item -> item.id.toString() + "_" + item.type }) { item ->
                AssistcheckTypeRow(item) {
                    openEditType(onNavigate, event, item)
                }
            }
        }
    }
}

private fun openAddType(
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    event: String
) {
    onNavigate(ROUTE_TYPES_ADD, mapOf("event" to event))
}

private fun openEditType(
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    event: String,
    item: AssistcheckTypeItem
) {
    onNavigate(
        ROUTE_TYPES_ADD,
        mapOf(
            "item" to item.toRouteMap(),
            "event" to event
        )
    )
}

private suspend fun loadList(uid: Long, logger: Logger, bsId: MutableState<Long>, list: MutableState<List<AssistcheckTypeItem>>) {
    // A positive stored id wins. Otherwise the service is asked again, and the answer is written
    // back even if it is still 0.
    val currentBsId = if (bsId.value > 0) bsId.value else getBooksetManagerService().getCurrentBsId()
    bsId.value = currentBsId
    // Without a user or a bookset nothing is requested, and the list keeps its previous contents.
    if (uid <= 0L || currentBsId <= 0L) return
    try {
        val res = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                url = "finance/assistcheck/types/get",
                data = mapOf("uid" to uid, "bsId" to currentBsId)
            )
        }
        // responseCode reads "code" and falls back to "status". A response with neither yields 0
        // and counts as a failure, which toasts the server's "msg" or the default text.
        if (responseCode(res) != 200) {
            Uni.showToast(asString(res["msg"], "加载失败"))
            return
        }
        val data = asMap(res["data"])
        // A missing or malformed "types" value gives an empty list, which clears the screen.
        // Entries that are not maps are dropped.
        list.value = asListValue(data?.get("types")).mapNotNull { asMap(it)?.toAssistcheckTypeItem() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[AssistcheckTypes] get list failed", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

@Composable
private fun NavRightTextButton(text: String, onClick: () -> Unit) {
    // The pressed state from this source swaps in the pressed background colour while the finger
    // is down. It stands in for the ripple, which is disabled with indication = null.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = Modifier
            .height(44.dp)
            .background(if (pressed) colorResource(id = R.color.color_pressed) else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 10.dp, end = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun AssistcheckTypeRow(item: AssistcheckTypeItem, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(if (pressed) colorResource(id = R.color.color_pressed) else colorResource(id = R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // Each row draws its own top divider, so a line appears above every row, including the
        // first.
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
        Row(
            modifier = Modifier.fillMaxWidth().height(44.5.dp).padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.type,
                modifier = Modifier.fillMaxWidth(0.9333f),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Missing fields become 0, an empty string, false and an empty list, so a malformed entry still
 * produces an item.
 */
private fun Map<String, Any?>.toAssistcheckTypeItem(): AssistcheckTypeItem = AssistcheckTypeItem(
    id = asLong(this["id"]),
    type = asString(this["type"]),
    isDef = asBoolean(this["isDef"]),
    props = asListValue(this["props"])
)

/**
 * {"code": "200"} gives 200. {"status": 200} also gives 200, because the code falls back to the
 * status. A map with neither key gives 0.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    opt(key).toJsonValue()
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    opt(index).toJsonValue()
}

/**
 * Works recursively: JSONObject.NULL becomes null, and nested objects and arrays become plain maps
 * and lists.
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
 * Map keys are stringified with toString, so a null key becomes "null". A string is parsed as a
 * JSON object, and text that fails to parse gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item.toJsonValue() }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Never returns null: unknown types and unparsable strings both yield an empty list.
 */
private fun asListValue(value: Any?): List<Any?> = when (value) {
    is Collection<*> -> value.map { it.toJsonValue() }
    is Array<*> -> value.map { it.toJsonValue() }
    is JSONArray -> value.toListValue()
    is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * 12 gives "12", true gives "true", and "  " gives the default. A map or a list also gives the
 * default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null, JSONObject.NULL -> defaultValue
    is String -> value.ifBlank { defaultValue }
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * A string like "3.9" fails integer parsing, then parses as a double and truncates to 3. Doubles
 * outside the Long range clamp, following Kotlin's toLong.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

/**
 * Works like asLong: "7.8" gives 7 and true gives 1. A Long outside the Int range keeps only its
 * low 32 bits.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

/**
 * Only the exact strings "true" and "1" count as true, so "TRUE" or "yes" give false and strings
 * never reach the default. Numbers are truncated to Int first, so 0.5 gives false.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1"
    else -> defaultValue
}
