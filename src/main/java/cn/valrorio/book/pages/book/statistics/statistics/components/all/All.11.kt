package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// Accepts a map, a JSONObject or JSON object text; anything else (or unparsable text) yields null.
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
}

/**
 * Non-string values are rendered with toString, so 5 becomes "5".
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    is String -> this
    null -> defaultValue
    else -> toString()
}

/**
 * Numbers are truncated (12.9 gives 12). Decimal text such as "12.5" fails toLongOrNull and gives
 * the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Strings are trimmed and lowercased first, so " TRUE " is true; unrecognised text such as "yes"
 * gives the default. A number is truncated before the test, so 0.5 becomes false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase(Locale.ROOT)) {
        "1", "true" -> true
        "0", "false" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

/**
 * Blank or null entries are dropped. A single non-blank string becomes a one-element list.
 */
private fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
    is JSONArray -> (0 until length()).mapNotNull { idx ->
        opt(idx)?.toString()?.takeIf(String::isNotBlank)
    }
    is String -> if (isBlank()) emptyList() else listOf(this)
    else -> emptyList()
}

private fun Any?.toPersonFilterRefList(): List<PersonFilterRef> = when (this) {
    is List<*> -> mapNotNull { it.toPersonFilterRefOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { idx ->
        opt(idx).toPersonFilterRefOrNull()
    }
    else -> emptyList()
}

private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? = when (this) {
    is PersonFilterRef -> this
    else -> {
        // Inputs that are not maps, JSONObjects or parsable JSON object text are skipped by the
        // list readers.
        val map = asMap() ?: return null
        val name = map["name"].asString()
        // Entries without a non-blank name are dropped. A missing or non-numeric userId becomes 0.
        if (name.isBlank()) null else PersonFilterRef(name, map["userId"].asLong())
    }
}

private fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> = when (this) {
    is List<*> -> mapNotNull { it.toLinkBookFilterRefOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { idx ->
        opt(idx).toLinkBookFilterRefOrNull()
    }
    else -> emptyList()
}

private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? = when (this) {
    is LinkBookFilterRef -> this
    else -> {
        val map = asMap() ?: return null
        val name = map["name"].asString()
        // Entries without a non-blank name are dropped. A missing or non-numeric bookId becomes 0.
        if (name.isBlank()) null else LinkBookFilterRef(map["bookId"].asLong(), name)
    }
}

private fun Any?.toBrandFilterInfo(): BrandFilterInfo? = when (this) {
    is BrandFilterInfo -> this
    else -> {
        val map = asMap() ?: return null
        // Once the input parses as a map, missing fields become empty strings, so the result is
        // null only for non-map input.
        BrandFilterInfo(
            map["brand"].asString(),
            map["carBrandId"].asString(),
            map["series"].asString(),
            map["carSeriesId"].asString()
        )
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = when (val value = opt(key)) {
            // Converts the JSON null sentinel to Kotlin null, so later reads fall back to their
            // defaults instead of seeing "null" as text.
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> = buildList(length()) {
    for (idx in 0 until length()) {
        val value = opt(idx)
        add(
            when (value) {
                // Same null handling as in objects, so array entries and object fields follow one
                // rule.
                JSONObject.NULL -> null
                is JSONObject -> value.toMapValue()
                is JSONArray -> value.toListValue()
                else -> value
            }
        )
    }
}

private fun readCallback11(
    state: State<(String, Map<String, Any?>) -> Unit>
): (String, Map<String, Any?>) -> Unit = state.value

private fun readFlag12(state: State<Boolean>): Boolean = state.value

private fun writeBills15(
    state: MutableState<List<Bill>>,
    bills: List<Bill>
) {
    state.value = bills
}

private fun writeSummary18(
    state: MutableState<StatStatisticsSummaryData>,
    summary: StatStatisticsSummaryData
) {
    state.value = summary
}

private fun writeCondition21(
    state: MutableState<AllCondition>,
    condition: AllCondition
) {
    state.value = condition
}

private fun writeQueryParams24(
    state: MutableState<AllQueryParams>,
    params: AllQueryParams
) {
    state.value = params
}

fun writeText42(
    state: MutableState<String>,
    text: String
) {
    state.value = text
}

private fun writeInt48(
    state: MutableIntState,
    value: Int
) {
    state.intValue = value
}

private fun writeText54(
    state: MutableState<String>,
    text: String
) {
    state.value = text
}

private fun writeText57(
    state: MutableState<String>,
    text: String
) {
    state.value = text
}

private fun writeInt60(
    state: MutableIntState,
    value: Int
) {
    state.intValue = value
}

private fun readFlag65(state: State<Boolean>): Boolean = state.value
