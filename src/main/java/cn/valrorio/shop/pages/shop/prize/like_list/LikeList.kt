/*
 * Shows who liked a prize, split into a reached list and an unreached list, and turns loosely
 * typed payloads into PrizeLikeListData. The page keeps one remembered PrizeLikeListState and
 * calls its initPage with the navigation params; the two lists it draws come from that state. On
 * failure the page shows a toast and goes back. Parsing runs from parseLikeDetail through
 * extractDataNode, asMap and asMapList down to asString and asInt. Each step accepts maps,
 * org.json objects or JSON text, and falls back to null, empty lists or defaults on bad input.
 */
package cn.valrorio.shop.pages.shop.prize.like_list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ShopPrizeLikeListPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    // Remembered so that the state and its lists survive recomposition.
    val state = remember { PrizeLikeListState() }
    // Keyed on params, so it runs again whenever a different params map arrives. When initPage
    // returns false, it shows a failure toast and then calls onBack.
    LaunchedEffect(params) { if (!state.initPage(params)) { Uni.showFailToast("页面参数错误"); onBack() } }
    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar("点赞人", false, false, colorResource(R.color.color_FFFFFF), colorResource(R.color.color_333333), colorResource(R.color.color_333333), onBackClick = onBack)
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).background(colorResource(R.color.color_F0F0F0))) {
            // The count in each header is simply the size of that list.
            PrizeLikeListHeader("已达标${state.reachedList.size}人")
            state.reachedList.forEach { PrizeLikeGroupRow(it, true) }
            Spacer(Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))
            PrizeLikeListHeader("未达标${state.unreachedList.size}人")
            state.unreachedList.forEach { PrizeLikeGroupRow(it, false) }
            // Leaves 100dp of blank space after the last unreached row.
            Spacer(Modifier.fillMaxWidth().height(100.dp).background(colorResource(R.color.color_F0F0F0)))
        }
    }
}

@Composable
private fun PrizeLikeListHeader(title: String) {
    Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed widths of 90dp and 112dp match the first two columns of PrizeLikeGroupRow,
            // so the header lines up with the rows. The time column takes the remaining weight.
            Text(title, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(14f).sp, modifier = Modifier.width(90.dp), overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text("微信点赞人编号", color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(14f).sp, modifier = Modifier.width(112.dp), overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text("点赞时间", color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(14f).sp, textAlign = androidx.compose.ui.text.style.TextAlign.End, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

@Composable
private fun PrizeLikeGroupRow(group: PrizeLikeGroup, reached: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This column holds the group's phone once, whatever the number of likes.
        Column(Modifier.width(90.dp), horizontalAlignment = Alignment.End) {
            Text(
                text = group.phone,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                textAlign = androidx.compose.ui.text.style.TextAlign.End,
                modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
            )
        }
        // Reached rows pad every like entry by 5dp on top, which spaces the entries apart.
        // Unreached rows pad the whole column once, so their entries stack without gaps. The time
        // column uses the same rule, keeping each phone line level with its time.
        Column(
            Modifier.width(112.dp).then(if (reached) Modifier else Modifier.padding(top = 5.dp)),
            horizontalAlignment = Alignment.Start,
        ) { group.likes.forEach { like -> Text(parsePrizePhone(like.phone), color = colorResource(R.color.color_C40000), fontSize = getDisplayService().getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.widthIn(max = 112.dp).then(if (reached) Modifier.padding(top = 5.dp) else Modifier)) } }
        Column(
            Modifier.weight(1f).then(if (reached) Modifier else Modifier.padding(top = 5.dp)),
            horizontalAlignment = Alignment.End,
        ) {
            // Times are emitted in the same order as the phone column, so line i in both columns
            // belongs to like i.
            group.likes.forEach { like ->
                Text(
                    text = like.time,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.fillMaxWidth().then(if (reached) Modifier.padding(top = 5.dp) else Modifier),
                )
            }
        }
    }
}

/**
 * Returns null only when the unwrapped node is not a map. A missing likeCount becomes 0, missing
 * lists become empty, and missing strings become "". For example,
 * {"data":{"likeCount":"3","likeList":"[{\"phone\":\"1\",\"likes\":[]}]"}} gives a count of 3 and
 * one group with no likes.
 */
fun parseLikeDetail(value: Any?): PrizeLikeListData? { val map = value.extractDataNode().asMap() ?: return null; return PrizeLikeListData(map["likeCount"].asInt(), map["likeList"].asMapList().map { group -> PrizeLikeGroup(group["phone"].asString(), group["likes"].asMapList().map { like -> PrizeLikeItem(like["phone"].asString(), like["time"].asString()) }) }) }
/**
 * Strings of 11 characters or more are masked, keeping the first 3 and last 4. For example,
 * "13812345678" becomes "138****5678", while a shorter or blank string is shown unchanged.
 */
private fun parsePrizePhone(phone: String): String = if (phone.isBlank() || phone.length < 11) phone else phone.take(3) + "****" + phone.takeLast(4)

// Unwraps nested "data" envelopes, at most four levels deep.
private fun Any?.extractDataNode(): Any? {
    // Starts from the raw value; a JSON string is parsed again in each pass.
    var current = this
    for (i in 0 until 4) {
        val map = current.parseJsonValue().asMap()
        // Stops at the first node that is not a map or has no "data" key. For example,
        // {"data":{"data":{"x":1}}} ends at {"x":1}. If "data" holds null, the next pass breaks
        // and null is returned.
        if (map == null || !map.containsKey("data")) break
        current = map["data"]
    }
    return current
}

// Parses a string holding a JSON object or array; anything else is returned unchanged.
private fun Any?.parseJsonValue(): Any? {
    if (this is String) {
        val text = trim()
        // A blank string is returned as it was, untrimmed.
        if (text.isEmpty()) return this
        if (text.startsWith("{") || text.startsWith("[")) {
            return try {
                // Only text that begins with a brace or bracket is parsed. When parsing throws,
                // the original untrimmed string is kept.
                if (text.startsWith("{")) JSONObject(text) else JSONArray(text)
            } catch (e: Exception) {
                this
            }
        }
    }
    return this
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    // mapNotNull drops any element that is not a map, a JSONObject or JSON object text. For
    // example, [1,{"a":2}] yields one map.
    return when (val parsed = parseJsonValue()) {
        is List<*> -> parsed.mapNotNull { it.asMap() }
        is JSONArray -> (0 until parsed.length()).mapNotNull { parsed.opt(it).asMap() }
        else -> emptyList()
    }
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    // The Map cast is unchecked, so non-string keys would only fail later, when they are read.
    return when (val parsed = parseJsonValue()) {
        is Map<*, *> -> parsed as Map<String, Any?>
        is JSONObject -> {
            // Copies the keys in the order keys() yields them. Values are taken as they are, so
            // nested JSONObject, JSONArray or JSONObject.NULL stay in place for the other helpers.
            val result = LinkedHashMap<String, Any?>()
            val keys = parsed.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                result[key] = parsed.opt(key)
            }
            result
        }
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    // JSONObject.NULL is a sentinel object, not Kotlin null, so it needs its own check. Maps,
    // lists and other types also fall through to the default.
    if (this != null && this != JSONObject.NULL) {
        when (this) {
            is String -> return this
            is Number -> return toString()
            is Boolean -> return if (this) "true" else "false"
        }
    }
    return defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    // Fractions are truncated, so 2.9 and "2.9" both give 2. A Long outside Int range wraps
    // through toInt. Text that is not numeric, such as "abc", and JSONObject.NULL return the
    // default.
    return when (this) {
        is Int -> this
        is Long -> toInt()
        is Double -> toInt()
        is Float -> toInt()
        is Number -> toInt()
        is String -> toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}
