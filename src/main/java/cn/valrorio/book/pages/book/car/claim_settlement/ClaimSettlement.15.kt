package cn.valrorio.book.pages.book.car.claim_settlement

import org.json.JSONArray
import org.json.JSONObject

// JSON-to-map conversion helpers and a lenient boolean reader.

// Reads booleans, non-zero numbers and "true"/"1"/"yes" strings; anything else yields the default.
private fun Any?.asBoolean(default: Boolean): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val v = this.trim().lowercase()
            v == "true" || v == "1" || v == "yes"
        }
        else -> default
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // A linked map keeps the order in which keys() returns them.
    val m = linkedMapOf<String, Any?>()
    keys().forEach { k -> m[k] = normalizeJsonValue(opt(k)) }
    return m
}

private fun normalizeJsonValue(v: Any?): Any? {
    return when (v) {
        // Both the JSON null sentinel and a missing value become Kotlin null.
        null, JSONObject.NULL -> null
        is JSONObject -> v.toMap()
        is JSONArray -> {
            val l = arrayListOf<Any?>()
            for (i in 0 until v.length()) l.add(normalizeJsonValue(v.opt(i)))
            l
        }
        else -> v
    }
}
