package cn.valrorio.book.services

import cn.valrorio.core.database.entities.BooksetEntity
import org.json.JSONArray
import org.json.JSONObject

val booksetService: BooksetService = BooksetService.getInstance()

/**
 * Missing or null values default to "0.00"; numbers are kept as their string form, not
 * reformatted.
 */
internal fun Map<String, Any?>.toBooksetStatData(): BooksetStatData {
    return BooksetStatData(
        lrze = this["lrze"].asString("0.00"),
        xj = this["xj"].asString("0.00"),
        yhck = this["yhck"].asString("0.00"),
        ch = this["ch"].asString("0.00"),
        yszk = this["yszk"].asString("0.00"),
        yfzk = this["yfzk"].asString("0.00"),
        zyywsr = this["zyywsr"].asString("0.00"),
        xsfy = this["xsfy"].asString("0.00"),
        glfy = this["glfy"].asString("0.00")
    )
}

/**
 * Stores the whole source map as JSON in payloadJson, so fields not copied into columns stay
 * recoverable; the date field is read from the "date" key.
 */
internal fun Map<String, Any?>.toBooksetEntity(userId: Long, sortOrder: Int): BooksetEntity {
    return BooksetEntity(
        accountId = userId,
        bsId = this["bsId"].asLong(),
        name = this["name"].asString(),
        members = this["members"].asInt(),
        uid = this["uid"].asLong(),
        role = this["role"].asString(),
        bsDate = this["date"].asString(),
        sortOrder = sortOrder,
        payloadJson = stringifyJsonValue(this)
    )
}

internal fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = this[key].asMap()

/**
 * A string is parsed as a JSON object; if parsing fails the result is null rather than an
 * exception.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> toMap(this)
        is String -> runCatching { toMap(JSONObject(this)) }.getOrNull()
        else -> null
    }
}

internal fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        null -> defaultValue
        else -> toString()
    }
}

/**
 * Booleans map to 1 or 0; a non-numeric string such as "abc" or a fractional string "2.5" falls
 * back to the default value.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Elements that are not maps or JSON objects are dropped silently, and an unparsable string gives
 * an empty list.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Null and blank entries are skipped; a single non-blank string becomes a one-element list.
 */
internal fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index)?.toString()?.takeIf(String::isNotBlank) }
        is String -> if (isBlank()) emptyList() else listOf(this)
        else -> emptyList()
    }
}

private fun toMap(json: JSONObject): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = when (val value = json.opt(key)) {
            // JSONObject.NULL becomes Kotlin null here, so callers test for null rather than the
            // org.json sentinel; nested objects and arrays are converted recursively.
            JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
        list += when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return list
}

/**
 * Returns an empty string for null, so a missing payload is stored as "" rather than "null"; maps
 * and lists are re-encoded as JSON text, anything else uses toString().
 */
private fun stringifyJsonValue(value: Any?): String {
    return when (value) {
        null -> ""
        is JSONObject -> value.toString()
        is JSONArray -> value.toString()
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}
