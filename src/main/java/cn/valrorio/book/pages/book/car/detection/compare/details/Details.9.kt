package cn.valrorio.book.pages.book.car.detection.compare.details

import org.json.JSONArray
import org.json.JSONObject

// Helpers that read loose JSON-like values into typed records, strings, numbers and booleans.
private fun Map<String, Any?>.toDetailsComparePerson(): DetailsComparePerson {
    return DetailsComparePerson(
        name = this["name"].asString(),
        userId = this["userId"].asLong(),
        portrait = this["portrait"].asString(),
    )
}

private fun Any?.asRecord(): Map<String, Any?>? {
    // Keys are stringified, so a null key becomes "null". Unparseable text gives null.
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { target ->
            forEach { entry -> target[entry.key.toString()] = entry.value }
        }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    // Entries that aren't records are dropped, so indexes may shift.
    return when (this) {
        is List<*> -> mapNotNull { it.asRecord() }
        is JSONArray -> toListValue().mapNotNull { it.asRecord() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asRecord() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> map { it.asString() }.filter { it.isNotBlank() }
        is JSONArray -> toListValue().map { it.asString() }.filter { it.isNotBlank() }
        is String -> if (trim().startsWith("[")) {
            // Malformed bracketed text gives an empty list rather than falling back to the comma
            // split.
            runCatching { JSONArray(this).toListValue().map { it.asString() }.filter { it.isNotBlank() } }
                .getOrDefault(emptyList())
        } else {
            split(",").map { it.trim() }.filter { it.isNotBlank() }
        }
        else -> emptyList()
    }
}

private fun Any?.asBooleanList(): List<Boolean> {
    val items = when (this) {
        is List<*> -> map { it.asBoolean() }
        is JSONArray -> toListValue().map { it.asBoolean() }
        is String -> if (trim().startsWith("[")) {
            runCatching { JSONArray(this).toListValue().map { it.asBoolean() } }.getOrDefault(emptyList())
        } else {
            // Each token keeps its position, and an unrecognised one reads as false, so "1,x,yes"
            // gives [true, false, true].
            split(",").map { it.trim().asBoolean() }
        }
        else -> emptyList()
    }
    // Always three slots, missing ones read as false.
    return List(3) { index -> items.getOrNull(index) ?: false }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        // Nested maps and lists also give the default, not their text.
        null -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    // Numbers truncate, so 3.9 becomes 3, but the string "3.9" fails toLongOrNull and gives the
    // default.
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    // Numbers go through toInt first, so 0.5 truncates to 0 and reads as false.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> default
        }
        else -> default
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = when (val value = opt(key)) {
            // opt returns the JSONObject.NULL sentinel for an explicit JSON null. It becomes a
            // real null here so the as* readers fall back to their defaults.
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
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
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return list
}
