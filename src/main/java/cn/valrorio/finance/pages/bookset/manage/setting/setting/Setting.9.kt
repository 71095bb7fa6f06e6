package cn.valrorio.finance.pages.bookset.manage.setting.setting

import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

private fun BooksetAccount.toMapValue(): Map<String, Any?> = mapOf(
    "taxNum" to taxNum,
    "taxPwd" to taxPwd,
    "address" to address,
    "name" to name,
    "phone" to phone,
    "pwd" to pwd
)

private fun BooksetCorp.toMapValue(): Map<String, Any?> = mapOf(
    "code" to code,
    "legalPerson" to legalPerson,
    "legalPhone" to legalPhone,
    "person" to person,
    "phone" to phone,
    "address" to address,
    "email" to email,
    "number" to number
)

private fun BookLink.toMapValue(): Map<String, Any?> = mapOf(
    "bsId" to bsId,
    "bookId" to bookId,
    "bookName" to bookName,
    "booksetName" to booksetName
)

private fun BooksetMember.toMapValue(): Map<String, Any?> = mapOf(
    "id" to id,
    "bsId" to bsId,
    "uid" to uid,
    "name" to name,
    "alias" to alias,
    "phone" to phone,
    "avatar" to avatar,
    "role" to role,
    "roleId" to roleId,
    "uptAuth" to uptAuth,
    "master" to master
)

private fun BooksetCreator.toMapValue(): Map<String, Any?> = mapOf(
    "uid" to uid,
    "name" to name,
    "phone" to phone,
    "avatar" to avatar
)

/**
 * A "code" key wins over "status"; "status" is read only when "code" is absent or null. If neither
 * is present the result is 0.
 */
private fun Map<String, Any?>.responseCode(): Int = (this["code"] ?: this["status"]).asInt()

private fun Map<String, Any?>.responseMsg(fallback: String): String {
    val value = this["msg"].asString(fallback)
    // A blank message, such as spaces only, also falls back, not just a missing one.
    return value.ifBlank { fallback }
}

/**
 * Keys are stringified, so a null key becomes "null". A malformed JSON string gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).takeUnless { it == JSONObject.NULL }?.toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index ->
        opt(index).takeUnless { it == JSONObject.NULL }?.toJsonValue()
    }
}

private fun Any.toJsonValue(): Any? {
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Elements that are not maps are dropped silently rather than failing the whole list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is Iterable<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Ids that fail to parse become 0, and all ids ≤ 0 are dropped. For example "3, x, -1,7" gives [3,
 * 7]. A malformed "[..." string yields an empty list.
 */
private fun Any?.asLongList(): List<Long> {
    return when (this) {
        is JSONArray -> toListValue().map { it.asLong() }.filter { it > 0L }
        is Iterable<*> -> map { it.asLong() }.filter { it > 0L }
        is Array<*> -> map { it.asLong() }.filter { it > 0L }
        is String -> {
            val raw = trim()
            if (raw.startsWith("[")) {
                runCatching { JSONArray(raw).toListValue().map { it.asLong() }.filter { it > 0L } }
                    .getOrDefault(emptyList())
            } else {
                raw.split(",").mapNotNull { it.trim().toLongOrNull()?.takeIf { id -> id > 0L } }
            }
        }
        else -> emptyList()
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Long -> this
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asString(default: String = ""): String {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" }
        else -> default
    }
}

private fun Any?.toJsonString(): String {
    return when (this) {
        // A null value becomes an empty string, never the text "null".
        null -> ""
        is Map<*, *> -> JSONObject(this).toString()
        is Iterable<*> -> JSONArray(toList()).toString()
        is Array<*> -> JSONArray(toList()).toString()
        is JSONObject, is JSONArray -> toString()
        else -> toString()
    }
}
