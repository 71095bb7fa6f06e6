package cn.valrorio.book.pages.book.manage.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tries, in order: the source itself as a number, its "bookId", the last entry of the first
 * non-empty book list whose "bookName" matches (any entry if bookName is blank), then recurses
 * into "data". Returns 0 when nothing positive is found.
 */
private fun resolveCreatedBookId(source: Any?, bookName: String = ""): Long {
    val direct = asLong(source)
    if (direct > 0L) return direct

    val map = asMap(source) ?: return 0L
    val directMapId = asLong(map["bookId"])
    if (directMapId > 0L) return directMapId

    val bookList = findBookList(map)
    // lastOrNull picks the newest entry when several books share the name.
    val matched = bookList?.lastOrNull { book ->
        bookName.isBlank() || asString(book["bookName"]) == bookName
    }
    val matchedId = asLong(matched?.get("bookId"))
    if (matchedId > 0L) return matchedId

    val nested = map["data"]
    // Identity check stops the recursion when "data" points back at the same object; a missing
    // "data" ends it because asMap(null) returns 0.
    if (nested !== source) {
        return resolveCreatedBookId(nested, bookName)
    }
    return 0L
}

/**
 * Keys are checked in this order and empty or unparsable lists are skipped, so "list" is used only
 * when "books" and "accountBook" give nothing.
 */
private fun findBookList(map: Map<String, Any?>): List<Map<String, Any?>>? =
    sequenceOf("books", "accountBook", "list")
        .map { asMapList(map[it]) }
        .firstOrNull { it.isNotEmpty() }

/**
 * Non-string map keys are turned into strings; a string that is not a JSON object yields null
 * instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> value.entries.associate { "${it.key}" to it.value }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

private fun asMapList(value: Any?): List<Map<String, Any?>> = when (value) {
    null, JSONObject.NULL -> emptyList()
    is List<*> -> value.mapNotNull { asMap(it) }
    is JSONArray -> value.toListValue().mapNotNull { asMap(it) }
    is String -> runCatching { JSONArray(value).toListValue().mapNotNull { asMap(it) } }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * JSONObject.NULL is mapped to Kotlin null so callers see one kind of missing value.
 */
private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key ->
        when (val item = opt(key)) {
            JSONObject.NULL -> null
            else -> item
        }
    }

private fun JSONArray.toListValue(): List<Any?> =
    List(length()) { index ->
        when (val item = opt(index)) {
            JSONObject.NULL -> null
            else -> item
        }
    }

/**
 * Fractional numbers are truncated toward zero, so 12.9 becomes 12; strings are trimmed before
 * parsing, so " 42 " becomes 42.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Long -> value
    is Int -> value.toLong()
    is Double -> value.toLong()
    is Float -> value.toLong()
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Int -> value
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

private fun DisposableEffectScope.DisposeObserver(): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
        }
    }
}

private fun setRouteState(target: MutableState<CreatePageRouteState>, newValue: CreatePageRouteState) {
    target.value = newValue
}

private fun setStringState(target: MutableState<String>, newValue: String) {
    target.value = newValue
}

private fun setIdListState(target: MutableState<List<Long>>, newValue: List<Long>) {
    target.value = newValue
}

private fun setBookListState(target: MutableState<List<Book>>, newValue: List<Book>) {
    target.value = newValue
}
