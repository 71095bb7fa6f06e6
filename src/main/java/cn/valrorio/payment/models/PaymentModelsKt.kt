package cn.valrorio.payment.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * Readers for the loosely typed maps the server sends (plain maps and lists, or org.json objects
 * nested inside them). Each comes in the two forms the models and pages call: value.asText(default)
 * and asText(value, default). A missing or unreadable value gives the default.
 */
fun Any?.asMap(): Map<String, Any?>? = when (val value = plain(this)) {
    is JSONObject -> value.keys().asSequence().associateWith { key -> plain(value.opt(key)) }
    is Map<*, *> -> value.entries.mapNotNull { (key, item) -> key?.let { it.toString() to plain(item) } }.toMap()
    else -> null
}

/**
 * Elements that are not maps are dropped.
 */
fun Any?.asMapList(): List<Map<String, Any?>> = when (val value = plain(this)) {
    is List<*> -> value.mapNotNull { it.asMap() }
    is Array<*> -> value.mapNotNull { it.asMap() }
    else -> emptyList()
}

/**
 * Numbers and booleans are stringified; nested objects and arrays give the default.
 */
fun Any?.asText(default: String = ""): String = when (val value = plain(this)) {
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Numbers are truncated toward zero; a string must hold a whole number (spaces around it aside).
 */
fun Any?.asLong(default: Long = 0L): Long = when (val value = plain(this)) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

fun Any?.asInt(default: Int = 0): Int = when (val value = plain(this)) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

fun Any?.asDouble(default: Double = 0.0): Double = when (val value = plain(this)) {
    is Number -> value.toDouble()
    is String -> value.trim().toDoubleOrNull() ?: default
    else -> default
}

/**
 * Nonzero numbers are true; the strings "true", "1" and "yes" are true, "false", "0" and "no" false.
 */
fun Any?.asBool(default: Boolean = false): Boolean = when (val value = plain(this)) {
    is Boolean -> value
    is Number -> value.toDouble() != 0.0
    is String -> when (value.trim().lowercase()) {
        "true", "1", "yes" -> true
        "false", "0", "no" -> false
        else -> default
    }
    else -> default
}

/**
 * The cashier's showSpec arrives as text or as a flag; a false flag reads as no spec ("").
 */
fun Any?.asCashierShowSpec(): String = when (val value = plain(this)) {
    is Boolean -> if (value) value.toString() else ""
    else -> value.asText()
}

@JvmName("asMapOf") fun asMap(value: Any?): Map<String, Any?>? = value.asMap()
@JvmName("asMapListOf") fun asMapList(value: Any?): List<Map<String, Any?>> = value.asMapList()
@JvmName("asTextOf") fun asText(value: Any?, default: String = ""): String = value.asText(default)
@JvmName("asLongOf") fun asLong(value: Any?, default: Long = 0L): Long = value.asLong(default)
@JvmName("asIntOf") fun asInt(value: Any?, default: Int = 0): Int = value.asInt(default)
@JvmName("asDoubleOf") fun asDouble(value: Any?, default: Double = 0.0): Double = value.asDouble(default)
@JvmName("asBoolOf") fun asBool(value: Any?, default: Boolean = false): Boolean = value.asBool(default)

// JSONObject.NULL counts as null; nested org.json values are turned into plain maps and lists.
private fun plain(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
    else -> value
}
