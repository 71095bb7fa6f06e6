package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

import java.time.LocalDate
import java.time.YearMonth

import org.json.JSONArray
import org.json.JSONObject

// Footer shown at the end of the record list: a spinner while loading, an end marker when nothing more is left.
@Composable
private fun LoadMoreFooter(
    visible: Boolean,
    isLoading: Boolean,
    isMore: Boolean,
    textColor: Color
) {
    if (!visible) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.weight(1f))
        // While loading, the end marker is hidden even when isMore is false.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = textColor,
                strokeWidth = 2.dp
            )
            Text(
                text = "正在加载...",
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.padding(start = 5.dp)
            )
        } else if (!isMore) {
            Text(
                text = "-- 没有更多了 --",
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * A missing, unparsable or non-positive bookId leaves bookId at its default and turns usingAlbum
 * off.
 */
private fun Map<String, Any?>.toRecordPageInitialState(): RecordPageInitialState {
    val bookId = readField("bookId").asLong()
    if (bookId <= 0L) {
        return RecordPageInitialState(usingAlbum = false)
    }
    return RecordPageInitialState(bookId = bookId, usingAlbum = true)
}

private fun Map<String, Any?>.toRecordItemState(): RecordItemState {
    // A missing person yields an empty map, so personName is "".
    val person = readField("person").asRecord() ?: emptyMap()
    return RecordItemState(
        id = readField("id").asText(),
        name = readField("name").asText(),
        closed = readField("closed").asBoolean(),
        date = readField("date").asText(),
        person = person,
        personName = person.readField("name").asText(),
        daily = readField("daily").asRange(),
        stock = readField("stock").asRange(),
        sold = readField("sold").asRange()
    )
}

private fun Any?.asRange(): RecordRange {
    val rangeMap = asRecord() ?: return RecordRange()
    return RecordRange(
        sdate = rangeMap.readField("sdate").asText(),
        edate = rangeMap.readField("edate").asText()
    )
}

/**
 * Uses the system default time zone, so the month can differ across zones near midnight.
 */
private fun currentMonthEnd(): String {
    return YearMonth.from(LocalDate.now()).atEndOfMonth().toString()
}

private fun String.toLocalDateOrNull(): LocalDate? {
    return runCatching { LocalDate.parse(this) }.getOrNull()
}

/**
 * A text that is not an ISO date is returned unchanged. Otherwise, a day in a 30-day month becomes
 * day 30 of that month.
 */
private fun String.monthEnd(): String {
    val date = toLocalDateOrNull() ?: return this
    return date.withDayOfMonth(date.lengthOfMonth()).toString()
}

// Looks up a field under its plain key, then under the "__" and "__ob_" prefixed keys.
private fun Map<String, Any?>.readField(name: String): Any? {
    return this[name] ?: this["__$name"] ?: this["__ob_$name"]
}

/**
 * Map keys are stringified. If two keys stringify alike, associate keeps the last one. A string
 * that is not a JSON object gives null.
 */
private fun Any?.asRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { "${it.key}" to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Entries that are not records are dropped silently. An unparsable string gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asRecord() }
        is JSONArray -> toRecordList()
        is String -> runCatching { JSONArray(this).toRecordList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun JSONArray.toRecordList(): List<Map<String, Any?>> {
    return (0 until length()).mapNotNull { index ->
        opt(index).asRecord()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        opt(key).normalizeJsonValue()
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        opt(index).normalizeJsonValue()
    }
}

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Maps, lists and other objects give the default rather than their toString().
 */
private fun Any?.asText(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. A string such as "3.9" fails toLongOrNull and gives the
 * default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> default
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Any string other than the listed values gives false, not the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> default
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase().let { it == "true" || it == "1" || it == "yes" || it == "已封账" }
        else -> default
    }
}

/**
 * A missing or unparsable "code" falls back to "status", and 0 when both are absent. A value
 * outside the Int range wraps in toInt().
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asLong(this["status"].asLong()).toInt()
}

private fun Map<String, Any?>.responseMessage(default: String): String {
    return this["msg"].asText(default).ifBlank { default }
}

private fun String.isIsoDate(): Boolean {
    return runCatching { LocalDate.parse(this) }.isSuccess
}
