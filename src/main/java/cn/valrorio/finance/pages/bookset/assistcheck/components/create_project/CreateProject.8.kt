package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import org.json.JSONObject

private fun CreateProjectFormState.toSavePropsJson(): String {
    return JSONObject()
        .put("id", id)
        .put("num", num)
        .put("name", name)
        .put("zjm", zjm)
        .put("department", department)
        .put("username", username)
        .put("phone", phone)
        .put("startDate", startDate)
        .put("checkDate", checkDate)
        .put("comment", comment)
        .put("isUsing", isUsing)
        .toString()
}

private fun CreateProjectFormState.toModifyEventData(): Map<String, Any> {
    return mapOf(
        "id" to id,
        "num" to num,
        "name" to name,
        "zjm" to zjm,
        "department" to department,
        "username" to username,
        "phone" to phone,
        "startDate" to startDate,
        "checkDate" to checkDate,
        "comment" to comment,
        "isUsing" to isUsing
    )
}

// Prefers "code", falling back to "status" (or 0) when "code" is missing or unparseable.
private fun Map<String, Any?>.responseCode(): Int {
    return (get("code")).asInt(get("status").asInt())
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes a Kotlin null and nested objects become maps. JSONArray values
        // are returned unchanged.
        null, JSONObject.NULL -> null
        is JSONObject -> this.toMap()
        else -> this
    }
}

/**
 * A string that is not a JSON object gives null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Blank strings fall back to the default, while numbers and booleans are stringified.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> takeIf { it.isNotBlank() } ?: default
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull()
            ?: toDoubleOrNull()?.toLong()
            ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * A decimal string is truncated, so "12.7" gives 12. Text that is not a number gives the default.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Only the exact strings "true" and "1" count as true, so "TRUE" gives "false". Numbers are
 * truncated first, so 0.5 gives "false".
 */
private fun Any?.asBoolText(): String {
    return when (this) {
        is Boolean -> if (this) "true" else "false"
        is Number -> if (toInt() != 0) "true" else "false"
        is String -> if (this == "true" || this == "1") "true" else "false"
        else -> "false"
    }
}
