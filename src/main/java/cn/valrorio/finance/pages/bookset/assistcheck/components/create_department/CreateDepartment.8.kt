package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import org.json.JSONObject

// Helpers for the create-department form: they convert the form to JSON and to maps,
// and read loose values as typed values.

private fun CreateDepartmentFormState.toSavePropsJson(): String {
    // JSONObject.put with a null value removes the key, so null fields are left out of this JSON,
    // while the map form keeps them as null entries.
    return JSONObject()
        .put("id", id)
        .put("num", num)
        .put("name", name)
        .put("zjm", zjm)
        .put("username", username)
        .put("phone", phone)
        .put("establishDate", establishDate)
        .put("revocationDate", revocationDate)
        .put("comment", comment)
        .put("isUsing", isUsing)
        .toString()
}

private fun CreateDepartmentFormState.toModifyEventData(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "num" to num,
        "name" to name,
        "zjm" to zjm,
        "username" to username,
        "phone" to phone,
        "establishDate" to establishDate,
        "revocationDate" to revocationDate,
        "comment" to comment,
        "isUsing" to isUsing
    )
}

// Reads "code", falling back to "status" when "code" is missing or unreadable.
private fun Map<String, Any?>.responseCode(): Int {
    // If neither "code" nor "status" reads as a number, the result is 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes Kotlin null, and nested objects are converted recursively.
        null, JSONObject.NULL -> null
        is JSONObject -> this.toMap()
        else -> this
    }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        // A blank string also returns the default.
        null, JSONObject.NULL -> defaultValue
        is String -> this.ifBlank { defaultValue }
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // A decimal string is truncated, so "12.7" gives 12.
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Only the exact strings "true" and "1" count as true, so "TRUE" gives "false". Numbers are
 * truncated first, so 0.5 gives "false".
 */
private fun Any?.asBoolText(): String {
    return when (this) {
        is Boolean -> this.toString()
        is Number -> (this.toInt() != 0).toString()
        is String -> (this == "true" || this == "1").toString()
        else -> "false"
    }
}
