package cn.valrorio.finance.pages.bookset.subjects.setting

import org.json.JSONArray
import org.json.JSONObject

// Matches an item when a field contains the keyword or the keyword contains a non-empty field.
private fun List<SettingSubItem>.filterByKeyword(keyword: String): List<SettingSubItem> {
    // A blank keyword returns the same list unfiltered.
    if (keyword.isBlank()) return this
    fun matches(field: String) = field.contains(keyword) || (field.isNotEmpty() && keyword.contains(field))
    return filter { item ->
        matches(item.fullName) || matches(item.name) || matches(item.code) || matches(item.key)
    }
}

private fun List<SettingSubItem>.toSubListJsonString(): String {
    val array = JSONArray()
    for (item in this) {
        array.put(
            JSONObject()
                .put("id", item.id)
                .put("code", item.code)
                .put("parent", item.parent)
                .put("type", item.type)
                .put("name", item.name)
                .put("key", item.key)
                .put("status", item.status)
                .put("fullName", item.fullName)
                .put("selected", item.selected)
        )
    }
    return array.toString()
}

/**
 * The "booksetRule" and "booksetName" keys win; "rule" and "name" are used only when those are
 * missing or unusable.
 */
private fun Map<String, Any?>.toSettingBooksetInfo(): SettingBooksetInfo = SettingBooksetInfo(
    get("bsId").asLong(),
    get("booksetRule").asInt(get("rule").asInt()),
    get("booksetName").asString(get("name").asString())
)

private fun Map<String, Any?>.toSettingBindItem(): SettingBindItem = SettingBindItem(
    get("item").asString(),
    get("jie").asString(),
    get("dai").asString()
)

private fun Map<String, Any?>.toSubjectItem(): SettingSubItem = SettingSubItem(
    get("id").asLong(),
    get("code").asString(),
    get("parent").asString(),
    get("type").asInt(),
    get("name").asString(),
    get("key").asString(),
    get("status").asBoolean()
)

/**
 * status is always true here, whatever the input holds.
 */
private fun Map<String, Any?>.toSettingSubItem(): SettingSubItem = SettingSubItem(
    id = get("id").asLong(),
    name = get("name").asString(),
    status = true,
    selected = get("selected").asBoolean()
)

// Falls back to "status" when "code" is missing or not numeric.
private fun Map<String, Any?>?.responseCode(): Int {
    if (this == null) return 0
    // A missing or non-numeric "code" uses "status"; if both are absent the result is 0. Values
    // are read as Long and then truncated to Int.
    return get("code").asLong(get("status").asLong()).toInt()
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = get(key).asMap()

// Accepts a map, a JSONObject or a JSON object string; anything else gives null.
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

// Accepts a list, a JSONArray or a JSON array string; entries that are not maps are skipped.
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
    is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key ->
        when (val value = opt(key)) {
            // opt gives JSONObject.NULL for an explicit JSON null; mapping it to Kotlin null lets
            // the asX helpers apply their fallbacks instead of seeing a non-null marker.
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            else -> value
        }
    }

private fun JSONArray.toList(): List<Any?> =
    (0 until length()).map { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            else -> value
        }
    }

private fun Any?.asString(ifBlank: String = ""): String {
    val text = when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> ""
    }
    // Whitespace-only text, null and non-scalar values all end up as the ifBlank value.
    return text.ifBlank { ifBlank }
}

/**
 * Numbers are truncated (3.9 becomes 3), but the string "3.9" is not parsed and gives the
 * fallback.
 */
private fun Any?.asLong(fallback: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: fallback
    else -> fallback
}

/**
 * Reading through Long truncates out-of-range values, so "3000000000" becomes -1294967296 rather
 * than the fallback.
 */
private fun Any?.asInt(fallback: Int = 0): Int = asLong(fallback.toLong()).toInt()

// Treats a non-zero number and the strings "true" and "1" as true.
private fun Any?.asBoolean(): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> this == "true" || this == "1"
    else -> false
}
