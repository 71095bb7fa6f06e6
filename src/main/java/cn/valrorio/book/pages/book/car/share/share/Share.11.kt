package cn.valrorio.book.pages.book.car.share.share

import org.json.JSONObject

// Helpers that coerce loosely typed JSON values.

private fun asShareInt(value: Any?, default: Int): Int {
    return when (value) {
        // JSONObject.NULL is distinct from Kotlin null. Numbers truncate (2.9 gives 2), but the
        // string "2.9" gives default.
        null, JSONObject.NULL -> default
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

private fun asShareDouble(value: Any?, default: Double = 0.0): Double {
    return when (value) {
        null, JSONObject.NULL -> default
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: default
        is Boolean -> if (value) 1.0 else 0.0
        else -> default
    }
}

/**
 * Numbers are true only when they truncate to 1, so 2 gives false and 1.9 gives true.
 */
private fun asShareBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        null, JSONObject.NULL -> default
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
