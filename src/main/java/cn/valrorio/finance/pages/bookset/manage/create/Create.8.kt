package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Reads positive ids from a JSON array, a collection, an array, a JSON array text or a comma-separated text.
private fun Any?.asLongList(): List<Long> = when (this) {
    is JSONArray -> toListValue()
        .mapNotNull { it.asLong().takeIf { id -> id > 0L } }
    is Iterable<*> -> mapNotNull { it.asLong().takeIf { id -> id > 0L } }
    is Array<*> -> mapNotNull { it.asLong().takeIf { id -> id > 0L } }
    is String -> {
        val text = trim()
        if (text.startsWith("[")) {
            // Malformed array text gives an empty list rather than throwing.
            runCatching {
                JSONArray(text).toListValue()
                    .mapNotNull { it.asLong().takeIf { id -> id > 0L } }
            }.getOrDefault(emptyList())
        } else {
            // Blank, non-numeric and non-positive pieces are dropped, so " 3, x, -1,5" gives [3,
            // 5].
            text.split(",")
                .mapNotNull { item -> item.trim().toLongOrNull()?.takeIf { it > 0L } }
        }
    }
    else -> emptyList()
}

/**
 * Fractional numbers truncate toward zero, but a string such as "12.5" fails to parse and yields
 * the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Long -> this
    is Int -> toLong()
    is Double -> toLong()
    is Float -> toLong()
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Int -> this
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * Maps, lists and other objects give the default, not their text.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Only "true" or "1", in any case and ignoring spaces, count as true, so "yes" is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase().let { it == "true" || it == "1" }
    else -> defaultValue
}

private fun Any?.toJsonString(): String = when (this) {
    is Map<*, *> -> JSONObject(this).toString()
    is Iterable<*> -> JSONArray(this.toList()).toString()
    is Array<*> -> JSONArray(this.toList()).toString()
    is JSONObject, is JSONArray -> this.toString()
    // Null becomes an empty string, not the text "null".
    null -> ""
    else -> this.toString()
}

private fun manageCreatePageSetForm(
    state: MutableState<CreateBooksetForm>,
    form: CreateBooksetForm,
) {
    state.value = form
}

private fun manageCreatePageSetSnapshot(
    state: MutableState<CreateBooksetUnsavedSnapshot>,
    snapshot: CreateBooksetUnsavedSnapshot,
) {
    state.value = snapshot
}
