package cn.valrorio.shop.pages.shop.share.shop.components.muti

import org.json.JSONObject

// Helpers that read loosely typed JSON values as Int, String and Boolean, with
// a fallback for missing, null or unrecognised values.

private fun Any?.asInt(defaultValue: Int): Int {
    // JSONObject.NULL is an object, not Kotlin null, so both need checking.
    if (this == null || this == JSONObject.NULL) return defaultValue
    // Decimal strings are truncated, so " 3.9" gives 3; booleans give 1 or 0.
    return when (this) {
        is Number -> this.toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    // Numbers are truncated before the zero test, so 0.5 reads as false; unrecognised strings
    // return the default.
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "是", "开启" -> true
            "0", "false", "n", "no", "否", "关闭" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
