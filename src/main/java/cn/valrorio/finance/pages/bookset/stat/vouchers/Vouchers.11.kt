package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compares "year-month" strings numerically, so "2024-3" sorts before "2024-12", where a plain
 * string comparison would put it after. A missing or non-numeric part counts as 0, so malformed
 * values sort earliest.
 */
private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    return if (leftYear != rightYear) leftYear.compareTo(rightYear) else leftMonth.compareTo(rightMonth)
}

// Number of pages needed for the given item count, rounded up; 0 for a non-positive page size.
private fun floorPage(totalItems: Int, size: Int): Int = if (size <= 0) 0 else (totalItems + size - 1) / size

/**
 * "code" wins when present and numeric. Otherwise "status" is used, then 0. A blank "code" string
 * also falls through to "status".
 */
private fun responseCode(payload: Map<String, Any?>): Int = asInt(payload["code"], asInt(payload["status"], 0))

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    for (key in keys().asSequence()) {
        result[key] = opt(key).normalizeJsonNull()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = ArrayList<Any?>(length())
    for (index in 0 until length()) {
        result.add(opt(index).normalizeJsonNull())
    }
    return result
}

/**
 * Maps the JSONObject.NULL sentinel to Kotlin null, so the converters below only have to handle
 * one kind of null.
 */
private fun Any?.normalizeJsonNull(): Any? = if (this == JSONObject.NULL) null else this

/**
 * A string is parsed as a JSON object. Invalid JSON or an unsupported type yields null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Never returns null. Unparsable JSON text and unsupported types both yield an empty list.
 */
private fun asList(value: Any?): List<Any?> {
    return when (value) {
        is Collection<*> -> value.map { it.normalizeJsonNull() }
        is Array<*> -> value.map { it.normalizeJsonNull() }
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

/**
 * A blank or whitespace-only string is treated as missing and yields the default.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (val normalized = value.normalizeJsonNull()) {
        is String -> normalized.ifBlank { default }
        is Number, is Boolean -> normalized.toString()
        else -> default
    }
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (val normalized = value.normalizeJsonNull()) {
        is Number -> normalized.toLong()
        is String -> {
            val trimmed = normalized.trim()
            // Decimal strings are truncated toward zero, so "12.9" gives 12. Unparsable text gives
            // the default.
            trimmed.toLongOrNull() ?: trimmed.toDoubleOrNull()?.toLong() ?: default
        }
        is Boolean -> if (normalized) 1L else 0L
        else -> default
    }
}

private fun asInt(value: Any?, default: Int = 0): Int {
    return when (val normalized = value.normalizeJsonNull()) {
        is Number -> normalized.toInt()
        is String -> {
            val trimmed = normalized.trim()
            trimmed.toIntOrNull() ?: trimmed.toDoubleOrNull()?.toInt() ?: default
        }
        is Boolean -> if (normalized) 1 else 0
        else -> default
    }
}

/**
 * Any string outside "1", "true", "yes" and "on" (case-insensitive) is false rather than the
 * default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (val normalized = value.normalizeJsonNull()) {
        is Boolean -> normalized
        is Number -> normalized.toDouble() != 0.0
        is String -> normalized.trim().lowercase() in listOf("1", "true", "yes", "on")
        else -> default
    }
}

/**
 * Null and blank entries are dropped, so the result never contains empty strings.
 */
private fun asStringList(value: Any?): List<String> = asList(value).map { asString(it) }.filter { it.isNotBlank() }

// Keeps only primitive-like values; anything else becomes an empty string.
private fun asVoucherValue(value: Any?): Any {
    return when (val normalized = value.normalizeJsonNull()) {
        is Number, is String, is Boolean -> normalized
        else -> ""
    }
}

private fun setLongState(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setVoucherParamState(state: MutableState<VoucherParam>, value: VoucherParam) {
    state.value = value
}

private fun setPageInfoState(state: MutableState<VouchersPageInfo>, value: VouchersPageInfo) {
    state.value = value
}

private fun setVoucherItemsState(state: MutableState<List<VoucherItemData>>, value: List<VoucherItemData>) {
    state.value = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readBooleanState(state: State<Boolean>): Boolean = state.value
