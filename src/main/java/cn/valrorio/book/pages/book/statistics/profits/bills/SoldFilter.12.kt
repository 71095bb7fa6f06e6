package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import org.json.JSONArray
import org.json.JSONObject

// JSON and value conversion helpers for sold-filter data, plus small state setters
// and a state reader used by the filter UI.

private fun asMap(value: Any?): Map<String, Any?>? {
    // A String is parsed as a JSON object, and malformed text yields null instead of throwing. Map
    // keys are cast without being checked.
    return when (value) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = asMap(this[key])

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = asMapList(this[key])

private fun Map<String, Any?>.listStringValue(key: String): List<String> = asStringList(this[key])

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    // Elements that are not maps or JSON objects are skipped silently.
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { asMap(value.opt(it)) }
        else -> emptyList()
    }
}

/**
 * Blank entries are dropped, and a single non-blank String becomes a one-element list.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> (0 until value.length()).mapNotNull {
            value.opt(it)?.toString()?.takeIf(String::isNotBlank)
        }
        is String -> if (value.isBlank()) emptyList() else listOf(value)
        else -> emptyList()
    }
}

private fun toPersonFilterRefList(value: Any?): List<PersonFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { toPersonFilterRefOrNull(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { toPersonFilterRefOrNull(value.opt(it)) }
        else -> emptyList()
    }
}

private fun toLinkBookFilterRefList(value: Any?): List<LinkBookFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { toLinkBookFilterRefOrNull(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { toLinkBookFilterRefOrNull(value.opt(it)) }
        else -> emptyList()
    }
}

private fun toLinkBookFilterRefOrNull(value: Any?): LinkBookFilterRef? {
    if (value is LinkBookFilterRef) return value
    val map = asMap(value) ?: return null
    val bookId = asLong(map["bookId"])
    val name = asString(map["name"])
    // The entry is dropped only when both the id is non-positive and the name is blank, so either
    // one alone is enough to keep it.
    if (bookId <= 0L && name.isBlank()) return null
    return LinkBookFilterRef(bookId = bookId, name = name)
}

private fun toPersonFilterRefOrNull(value: Any?): PersonFilterRef? {
    if (value is PersonFilterRef) return value
    val map = asMap(value) ?: return null
    val name = asString(map["name"])
    // A name is required here. A missing userId becomes 0.
    if (name.isBlank()) return null
    return PersonFilterRef(name = name, userId = asLong(map["userId"]))
}

private fun toBrandFilterInfo(value: Any?): BrandFilterInfo? {
    if (value is BrandFilterInfo) return value
    val map = asMap(value) ?: return null
    // Missing brand fields become empty strings and are not rejected.
    return BrandFilterInfo(
        brand = asString(map["brand"]),
        carBrandId = asString(map["carBrandId"]),
        series = asString(map["series"]),
        carSeriesId = asString(map["carSeriesId"])
    )
}

/**
 * The "code" value wins, and "status" is used only when "code" is missing or not numeric. If
 * neither is usable, the result is 0; a Boolean counts as 1 or 0.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"]))

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        map[key] = when (val value = opt(key)) {
            // JSONObject.NULL becomes Kotlin null, so callers test for null only. Nested objects
            // and arrays convert recursively.
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> = buildList(length()) {
    for (index in 0 until length()) {
        add(
            when (val value = opt(index)) {
                JSONObject.NULL -> null
                is JSONObject -> value.toMap()
                is JSONArray -> value.toListValue()
                else -> value
            }
        )
    }
}

/**
 * Non-string values use toString, so 5 gives "5". The default is used only for null.
 */
private fun asString(value: Any?, default: String = ""): String = (value as? String) ?: value?.toString() ?: default

private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    else -> default
}

/**
 * Numbers truncate, so 3.9 gives 3. A string like "3.9" fails to parse and gives the default.
 */
private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

private fun setSoldFilterParams(state: MutableState<SoldFilterParams>, params: SoldFilterParams) {
    state.value = params
}

private fun setFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setThirdText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFourthText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilterIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isPressedState(state: State<Boolean>): Boolean = state.value
