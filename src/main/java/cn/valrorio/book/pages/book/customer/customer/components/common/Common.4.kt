package cn.valrorio.book.pages.book.customer.customer.components.common

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.utils.Uni
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

// Shows a tip dialog and suspends until it is dismissed.
private suspend fun showTipAwait(content: String) {
    // The callback checks isActive so that a dismissal after cancellation does not resume the
    // continuation.
    suspendCancellableCoroutine { cont ->
        Uni.showModal(
            title = "提示",
            content = content,
            showCancel = false,
            confirmText = "确定",
            callBack = {
                if (cont.isActive) cont.resume(Unit)
            }
        )
    }
}

// Falls back to the item's basic fields when no raw payload is available.
private fun CustomerListItem.routePayload(): Map<String, Any?> {
    if (raw.isEmpty()) {
        return mapOf(
            "id" to id,
            "nickname" to nickname,
            "sex" to sex,
            "level" to level,
            "type" to type,
            "readStatus" to readStatus,
            "followPersonId" to followPersonId
        )
    }
    return raw
}

/**
 * A missing or JSON-null "code" falls back to "status"; if both are absent the result is 0.
 */
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

/**
 * A blank message is treated the same as a missing one.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(defaultValue).ifBlank { defaultValue }

/**
 * Map keys are stringified and values normalized, so nested JSON becomes plain maps and lists;
 * unparsable strings give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (k, v) -> k.toString() to normalizeJsonValue(v) }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that are not maps, or do not parse as maps, are dropped rather than failing the whole
 * list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is Collection<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> = keys().asSequence().associateWith { key -> normalizeJsonValue(opt(key)) }

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index -> normalizeJsonValue(opt(index)) }

// Converts nested JSON containers into plain maps and lists, and JSON null into null.
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Containers such as maps and lists yield the default rather than their text form.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * A numeric string with a fraction is truncated, so "3.9" gives 3; booleans map to 1 and 0.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: this.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * JSON null falls to the default, as it is not a Number, String or Boolean; "3.9" gives the
 * default, not 3.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Any string outside "1", "true", "yes" and "on" gives false, not the default, so "no" and "" both
 * return false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> this.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> defaultValue
    }
}

private fun maxErrCount(): Int = 0
