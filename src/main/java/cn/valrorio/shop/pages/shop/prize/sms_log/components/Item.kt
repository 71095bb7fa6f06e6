/*
 * Renders one SMS log entry as a rounded white card row, and turns loosely typed navigation params
 * into an SmsLogRecord to feed it. The page entry point converts the params and hands the record
 * to SmsLogItem. SmsLogItem draws the type label, phone and number on the left, and the result and
 * time on the right, with the result colored by status. Private helpers coerce raw values: strings
 * holding JSON are parsed, JSON objects become maps, and missing or mismatched values fall back to
 * an empty string or zero.
 */
package cn.valrorio.shop.pages.shop.prize.sms_log.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ShopPrizeSmsLogComponentsItemPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the record is rebuilt only when a params map that is not equal to the
    // last one arrives, not on every recomposition.
    val record = remember(params) { params.toSmsLogRecord() }
    SmsLogItem(item = record)
}

@Composable
fun SmsLogItem(
    item: SmsLogRecord,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: the first padding sits outside the clip and leaves a 5dp gap above
    // the card. The background is painted inside the rounded clip. The last padding insets the
    // content within the white area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(
                start = 15.dp,
                top = 10.dp,
                end = 15.dp,
                bottom = 10.dp,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        // The left column has a fixed 150dp width. Both of its texts are cut to a single
        // ellipsized line, so a long phone number cannot push the right column away.
        Column(
            modifier = Modifier.width(150.dp),
        ) {
            Text(
                text = "${item.getTypeText()} ${item.phone}",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "抽奖活动编号：${item.num}",
                modifier = Modifier.padding(top = 2.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // The weight gives this column all the width left after the 150dp column, and its texts
        // are aligned to the end edge.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = item.result,
                color = item.resultColor(),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = item.time,
                modifier = Modifier.padding(top = 2.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

private fun SmsLogRecord.getTypeText(): String {
    // Only type 0 gets the first label. Every other value, including the 0 that asInt returns for
    // a missing type, gets the second.
    return if (type == 0) "抽奖" else "点赞"
}

@Composable
private fun SmsLogRecord.resultColor(): Color {
    // Status 1 uses a literal color, 2 uses a color resource, and any other value, including a
    // missing status coerced to 0, falls back to the black resource.
    return when (status) {
        1 -> Color(0xFF31B830)
        2 -> colorResource(R.color.color_C40000)
        else -> colorResource(R.color.color_000000)
    }
}

// The record may be nested under "item" or "data" (as a map or JSON text); otherwise the params themselves are used.
private fun Map<String, Any?>.toSmsLogRecord(): SmsLogRecord {
    // The elvis operator only looks at "data" when "item" is absent or null. If "item" is present
    // but is not a map or JSON object text, the lookup falls straight back to the params
    // themselves.
    val source = (this["item"] ?: this["data"]).asMap() ?: this
    return SmsLogRecord(
        type = source["type"].asInt(),
        phone = source["phone"].asString(),
        num = source["num"].asString(),
        status = source["status"].asInt(),
        result = source["result"].asString(),
        time = source["time"].asString(),
    )
}

// Turns a string holding a JSON object or array into the parsed value; anything else is returned unchanged.
private fun Any?.parseJsonValue(): Any? {
    if (this !is String) return this
    val text = trim()
    // A blank string is returned as the original, untrimmed value.
    if (text.isEmpty()) return this
    if (!(text.startsWith("{") || text.startsWith("["))) return this
    return try {
        if (text.startsWith("{")) JSONObject(text) else JSONArray(text)
    } catch (_: Exception) {
        // Malformed JSON such as "{abc" comes back as the original string, so asMap then treats it
        // as no map.
        this
    }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (val value = parseJsonValue()) {
        is Map<*, *> -> value as? Map<String, Any?>
        is JSONObject -> buildMap {
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // opt keeps JSONObject.NULL entries as they are, and asString and asInt then map
                // them to their defaults.
                put(key, value.opt(key))
            }
        }
        else -> null
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        // Values of other types, such as a nested JSONObject, also fall back to the default rather
        // than being turned into text.
        null, JSONObject.NULL -> default
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> default
    }
}

/**
 * Fractional values truncate toward zero, so 3.9 and the string "3.9" both become 3. A string such
 * as "abc" that is not numeric yields the default of 0.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Int -> this
        is Long -> toInt()
        is Double -> toInt()
        is Float -> toInt()
        is Number -> toInt()
        is String -> toDoubleOrNull()?.toInt() ?: default
        else -> default
    }
}
