package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null rather than an empty map for null, JSON null, unparsable strings and unsupported
 * types, letting asMapList drop such entries.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().apply {
            // Keys of any type are stringified; two keys with the same text keep the later value.
            for ((key, value) in this@asMap) {
                put(key.toString(), value)
            }
        }

        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.asMap() }
        is JSONArray -> this.toListValue().mapNotNull { it.asMap() }
        is JSONObject -> listOf(this.toMap())
        // A string is parsed as an array first, then as a single object.
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }
            .getOrElse { runCatching { listOf(JSONObject(this).toMap()) }.getOrElse { emptyList() } }
        else -> emptyList()
    }
}

/**
 * Other types, such as maps or lists, fall back to defaultValue instead of their toString() text.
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
 * Strings are trimmed, then parsed as a whole number, then as a decimal truncated toward zero
 * ("3.9" gives 3); anything else gives defaultValue. Booleans map to 1 or 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> this.trim().toLongOrNull() ?: this.trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong but narrowed to Int; a Number outside Int range wraps through toInt().
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> this.trim().toIntOrNull() ?: this.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(opt(index).toJsonValue())
    }
    return result
}

/**
 * Recursively turns nested JSONObject and JSONArray into plain maps and lists, and JSONObject.NULL
 * into Kotlin null, so callers never see org.json types.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun MutableState<List<EditCustomRole>>.setRoleListFirst(list: List<EditCustomRole>) {
    value = list
}

private fun MutableState<List<EditCustomRole>>.setRoleListSecond(list: List<EditCustomRole>) {
    value = list
}

private fun MutableState<EditCustomRole>.setEditRole(role: EditCustomRole) {
    value = role
}

private fun Throwable.rethrow(): Nothing = throw this
