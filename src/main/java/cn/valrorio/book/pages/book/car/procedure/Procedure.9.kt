package cn.valrorio.book.pages.book.car.procedure

import org.json.JSONArray
import org.json.JSONObject

// Converts loose map, JSON and string values into procedure models and typed values.
private fun Map<String, Any?>.toProcedureBillData(routeBookId: Long): ProcedureBillData {
    // The fallback covers a missing key; ifBlank also replaces an empty or whitespace value.
    return ProcedureBillData(
        bookId = asLong(this["bookId"], routeBookId),
        billId = asLong(this["billId"]),
        billType = asString(this["billType"], fallback = "二手车").ifBlank { "二手车" },
        carType = asString(this["carType"]),
        procedureMat = toProcedureSubmitList(this["procedureMat"]),
        compulsoryInsurance = asString(this["compulsoryInsurance"]),
        commercialInsurance = asString(this["commercialInsurance"])
    )
}

private fun Map<String, Any?>.toProcedureBookData(routeBookId: Long): ProcedureBookData {
    return ProcedureBookData(
        bookId = asLong(this["bookId"], routeBookId),
        bookRole = asString(this["bookRole"])
    )
}

private fun toProcedureSubmitList(value: Any?): List<ProcedureSubmitItem> {
    return when (value) {
        is List<*> -> value.mapNotNull { toProcedureSubmitItem(it) }
        is Array<*> -> value.mapNotNull { toProcedureSubmitItem(it) }
        is JSONArray -> value.toListValue().mapNotNull { toProcedureSubmitItem(it) }
        is String -> {
            val trimmed = value.trim()
            if (trimmed.isBlank()) {
                emptyList()
            } else {
                runCatching {
                    JSONArray(trimmed).toListValue().mapNotNull { toProcedureSubmitItem(it) }
                }.getOrElse {
                    // Not an array: read the list from a wrapping object's "procedureMat" field.
                    runCatching {
                        val parsedObject = JSONObject(trimmed).toMapValue()
                        toProcedureSubmitList(parsedObject?.get("procedureMat"))
                    }.getOrDefault(emptyList())
                }
            }
        }
        else -> emptyList()
    }
}

private fun toProcedureSubmitItem(value: Any?): ProcedureSubmitItem? {
    return when (value) {
        is Map<*, *> -> {
            val map = value.entries.associate { (key, item) -> key.toString() to item }
            val name = asString(map["name"])
            // Entries without a usable name are dropped, not kept with an empty name.
            if (name.isBlank()) {
                null
            } else {
                ProcedureSubmitItem(name = name, money = asString(map["money"]))
            }
        }
        is JSONObject -> value.toMapValue()?.let(::toProcedureSubmitItem)
        is String -> value.takeIf(String::isNotBlank)?.let(::ProcedureSubmitItem)
        else -> null
    }
}

private fun Any?.toMapValue(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> keys().asSequence().associateWith { key -> this.opt(key) }
        is String -> runCatching {
            // Malformed JSON yields null instead of throwing.
            this.trim().takeIf(String::isNotBlank)?.let { JSONObject(it).toMapValue() }
        }.getOrNull()
        else -> null
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index) }
}

private fun asString(value: Any?, fallback: String = ""): String {
    // JSONObject.NULL counts as missing; otherwise toString would return the text "null".
    if (value == null || value == JSONObject.NULL) return fallback
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> value.toString()
    }
}

/**
 * A numeric string with a fraction, such as "12.5", yields the fallback, while the number 12.5
 * truncates to 12.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: fallback
        else -> fallback
    }
}

private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> fallback
        }
        else -> fallback
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // A "code" that is missing or not a whole number falls through to "status", then to 0. Long to
    // Int wraps if the value exceeds the Int range.
    return asLong(this["code"], asLong(this["status"], 0L)).toInt()
}

private fun Map<String, Any?>.responseMessage(default: String): String {
    // "message" takes precedence over "msg"; a blank result uses the default.
    return asString(this["message"], asString(this["msg"], default)).ifBlank { default }
}
