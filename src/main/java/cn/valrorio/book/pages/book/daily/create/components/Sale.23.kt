package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Helpers that turn loosely typed values (maps, lists, JSON and strings) into sale models and safe typed getters,
// plus a few small state setters and constant lambdas.

private fun toSaleBindItem(map: Map<String, Any?>): SaleDailySubjectBindItem {
    return SaleDailySubjectBindItem(
        item = asString(map["item"]),
        bsId = asLong(map["bsId"]),
        jie = asString(map["jie"]),
        jieName = asString(map["jieName"]),
        dai = asString(map["dai"]),
        daiName = asString(map["daiName"])
    )
}

private fun toSaleSubjects(value: Any?): List<SaleDailySubjectItem> {
    // Items that are already typed pass through. Others go through asMap, and any that cannot
    // become a map are dropped.
    if (value is List<*>) {
        return value.mapNotNull { item ->
            when (item) {
                is SaleDailySubjectItem -> item
                else -> asMap(item)?.let(::toSaleSubject)
            }
        }
    }
    return asMapList(value).map(::toSaleSubject)
}

private fun toSaleSubject(map: Map<String, Any?>): SaleDailySubjectItem {
    return SaleDailySubjectItem(
        code = asString(map["code"]),
        name = asString(map["name"])
    )
}

private fun toSaleApprovalFlows(value: Any?): List<SaleDailyApprovalFlow> {
    if (value is List<*>) {
        return value.mapNotNull { item ->
            when (item) {
                is SaleDailyApprovalFlow -> item
                else -> asMap(item)?.let(::toSaleApprovalFlow)
            }
        }
    }
    return asMapList(value).map(::toSaleApprovalFlow)
}

private fun toSaleApprovalFlow(map: Map<String, Any?>): SaleDailyApprovalFlow {
    return SaleDailyApprovalFlow(
        flowId = asLong(map["flowId"], asLong(map["id"])),
        flowName = asString(map["flowName"]),
        name = asString(map["name"]),
        raw = map
    )
}

@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        when (val item = opt(key)) {
            // opt returns the JSONObject.NULL sentinel for a JSON null. Mapping it to null makes
            // asString return its default instead of the text "null".
            JSONObject.NULL -> null
            is JSONObject -> item.toMapValue()
            is JSONArray -> item.toListValue()
            else -> item
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index ->
        when (val item = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMapValue()
            is JSONArray -> item.toListValue()
            else -> item
        }
    }
}

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull(::asMap)
        is JSONArray -> (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        is String -> runCatching { JSONArray(value) }.getOrNull()?.let { json ->
            (0 until json.length()).mapNotNull { index -> asMap(json.opt(index)) }
        } ?: emptyList()
        else -> emptyList()
    }
}

private fun asAnyList(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(if (value.isBlank()) emptyList() else listOf(value))
        null -> emptyList()
        else -> listOf(value)
    }
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> item?.toString()?.takeIf { text -> text.isNotBlank() } }
        is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index)?.toString()?.takeIf { text -> text.isNotBlank() } }
        is String -> if (value.isBlank()) emptyList() else listOf(value)
        else -> emptyList()
    }
}

private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        // Only null gives the default. An empty string is returned unchanged.
        null -> default
        is String -> value
        else -> value.toString()
    }
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.lowercase(Locale.US)) {
            "1", "y", "yes", "true" -> true
            "0", "n", "no", "false" -> false
            else -> default
        }
        else -> default
    }
}

// Drops the ASCII digits from an item name.
private fun normalizeItemName(rawName: String): String {
    return rawName.filterNot { it in '0'..'9' }
}

private fun setDetailState(state: MutableState<CostRefundDailyBillDetail?>, detail: CostRefundDailyBillDetail?) {
    state.value = detail
}

private fun setBooksetState(state: MutableState<SaleDailyLinkedBookset?>, bookset: SaleDailyLinkedBookset?) {
    state.value = bookset
}

private fun setSubjectListState(state: MutableState<List<SaleDailySubjectItem>>, list: List<SaleDailySubjectItem>) {
    state.value = list
}

private fun readPersonDateFlagA(state: State<Boolean>): Boolean {
    val value = state.value
    return value
}

private fun readPersonDateFlagB(state: State<Boolean>): Boolean {
    val value = state.value
    return value
}

/**
 * Without a provider, focus is enabled.
 */
internal val LocalSaleSystemInputFocusEnabled = compositionLocalOf { true }
