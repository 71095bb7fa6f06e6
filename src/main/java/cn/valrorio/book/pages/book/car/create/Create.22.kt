package cn.valrorio.book.pages.book.car.create

import cn.valrorio.common.models.BillDetailNotepad
import cn.valrorio.common.models.BillDetailNotepadPerson
import kotlin.sequences.asSequence
import org.json.JSONArray
import org.json.JSONObject

// Top-level helpers of the create screen. They turn loosely typed JSON-like values into plain
// maps, lists, strings, numbers, booleans and notepad records.

private fun toCreatePlainValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL must be caught here, or it would fall through to the else branch and be
        // turned into a map.
        null, JSONObject.NULL -> null
        is String, is Number, is Boolean -> value
        is Map<*, *> -> value.entries.associate { (key, inner) ->
            key.toString() to toCreatePlainValue(inner)
        }
        is Iterable<*> -> value.map(::toCreatePlainValue)
        is Array<*> -> value.map(::toCreatePlainValue)
        is JSONObject -> toCreatePlainMap(value)
        is JSONArray -> buildList(value.length()) {
            for (i in 0 until value.length()) {
                add(toCreatePlainValue(value.opt(i)))
            }
        }
        else -> toCreatePlainMap(value)
    }
}
private fun asCreateEventMap(value: Any?): Map<String, Any?> {
    return when (value) {
        null, JSONObject.NULL -> emptyMap()
        is Map<*, *> -> value.entries.associate { (key, inner) -> key.toString() to inner }
        is JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key) }
        else -> toCreatePlainMap(value)
    }
}
/**
 * Lookup order is billId, id, data.billId, data.id, and the first positive value wins. For
 * example, {"data":{"billId":"42"}} gives 42. If none is positive, data.id is returned as it
 * stands, which is 0 when absent.
 */
private fun parseCreateEventBillId(value: Any?): Long {
    val map = asCreateEventMap(value)
    val direct = asCreateLong(map["billId"])
    if (direct > 0L) return direct
    val id = asCreateLong(map["id"])
    if (id > 0L) return id
    val nested = asCreateEventMap(map["data"])
    val nestedBillId = asCreateLong(nested["billId"])
    if (nestedBillId > 0L) return nestedBillId
    return asCreateLong(nested["id"])
}
private fun parseCreateEventReportId(value: Any?): Long {
    val map = asCreateEventMap(value)
    val direct = asCreateLong(map["reportId"])
    // Unlike the bill id, any nonzero top-level reportId is accepted, negatives included.
    if (direct != 0L) return direct
    return asCreateLong(asCreateEventMap(map["data"])["reportId"])
}
/**
 * Strings must parse as whole numbers, so "3.9" yields the default 0, while asCreateInt gives 3.
 */
private fun asCreateLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}
/**
 * Numbers are truncated before the test, so 0.5 counts as false.
 */
private fun asCreateBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
private fun asCreateString(value: Any?, default: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}
private fun asCreateMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, inner) -> key.toString() to inner }
        is JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key) }
        else -> null
    }
}
private fun asCreateNotepad(value: Any?): BillDetailNotepad {
    // A value that is not a map becomes a notepad holding only its string form as content, and
    // null gives empty content.
    val map = asCreateMap(value) ?: return BillDetailNotepad(content = asCreateString(value))
    val personMap = asCreateMap(map["person"])
    return BillDetailNotepad(
        id = asCreateLong(map["id"]),
        content = asCreateString(map["content"]),
        imgList = asCreateStringList(map["imgList"]),
        person = BillDetailNotepadPerson(
            name = asCreateString(personMap?.get("name")),
            userId = asCreateLong(personMap?.get("userId"))
        ),
        date = asCreateString(map["date"])
    )
}
private fun asCreateStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { asCreateString(it).trim().takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                asCreateString(value.opt(i)).trim().takeIf(String::isNotBlank)?.let { add(it) }
            }
        }
        is String -> {
            val text = value.trim()
            when {
                // A string starting with "[" is parsed as a JSON array, and a parse failure yields
                // an empty list, not the raw text.
                text.startsWith("[") -> runCatching { asCreateStringList(JSONArray(text)) }.getOrDefault(emptyList())
                text.isBlank() -> emptyList()
                else -> listOf(text)
            }
        }
        else -> emptyList()
    }
}
private fun createResponseCode(map: Map<String, Any?>): Int {
    // A present status wins even when it is 0, and "200.0" reads as 200.
    return if (map["status"] != null) asCreateInt(map["status"]) else asCreateInt(map["code"])
}
private fun createResponseMessage(map: Map<String, Any?>, default: String): String {
    // A blank msg falls back to message, then to the default.
    return asCreateString(map["msg"]).ifBlank { asCreateString(map["message"]) }.ifBlank { default }
}
private fun asCreateInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}
/**
 * Passes if the value itself is truthy, or if it is a map whose data, passed or result is truthy.
 */
private fun asCreateFadadaPassed(value: Any?): Boolean {
    if (asCreateBoolean(value)) return true
    val map = asCreateMap(value) ?: return false
    return asCreateBoolean(map["data"]) ||
        asCreateBoolean(map["passed"]) ||
        asCreateBoolean(map["result"])
}
private fun toCreatePlainList(value: Any?): List<Any?> {
    return when (value) {
        // Null elements are dropped. A string not starting with "[" gives an empty list here,
        // whereas toCreateStringList keeps it as one item.
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                add(toCreatePlainValue(value.opt(i)))
            }
        }.filterNotNull()
        is Iterable<*> -> value.mapNotNull(::toCreatePlainValue)
        is Array<*> -> value.mapNotNull(::toCreatePlainValue)
        is String -> {
            val text = value.trim()
            if (!text.startsWith("[")) emptyList() else runCatching {
                val arr = JSONArray(text)
                buildList {
                    for (i in 0 until arr.length()) {
                        add(toCreatePlainValue(arr.opt(i)))
                    }
                }.filterNotNull()
            }.getOrDefault(emptyList())
        }
        else -> {
            val map = asCreateMap(value) ?: return emptyList()
            // Only a missing key moves the chain on. A key holding JSONObject.NULL stops it and
            // yields an empty list.
            toCreatePlainList(map["hecheList"] ?: map["list"] ?: map["rows"] ?: map["data"])
        }
    }
}
private fun toCreateStringList(value: Any?): List<String> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> (0 until value.length()).map { asCreateString(value.opt(it)).trim() }.filter(String::isNotBlank)
        is Iterable<*> -> value.mapNotNull { asCreateString(it).trim().takeIf(String::isNotBlank) }
        is Array<*> -> value.mapNotNull { asCreateString(it).trim().takeIf(String::isNotBlank) }
        is String -> {
            val text = value.trim()
            if (!text.startsWith("[")) {
                listOf(text).filter(String::isNotBlank)
            } else {
                runCatching {
                    val arr = JSONArray(text)
                    (0 until arr.length()).map { asCreateString(arr.opt(it)).trim() }.filter(String::isNotBlank)
                }.getOrDefault(emptyList())
            }
        }
        else -> {
            val map = asCreateMap(value) ?: return emptyList()
            // Same key fallback as toCreatePlainList, but permissions is tried first.
            toCreateStringList(map["permissions"] ?: map["list"] ?: map["rows"] ?: map["data"])
        }
    }
}
