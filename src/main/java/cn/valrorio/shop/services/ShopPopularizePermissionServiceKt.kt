/*
 * Exposes the shared permission service instance and converts loosely typed contact payloads into
 * PopularizePermissionContact objects. Input may arrive as Kotlin maps and lists or as org.json
 * objects and arrays. The private as* helpers turn either form into string-keyed maps and plain
 * values, and they use defaults in place of absent or mismatched entries rather than failing on a
 * bad field.
 */
@file:JvmName("ShopPopularizePermissionServiceKt")

package cn.valrorio.shop.services

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

val shopPopularizePermissionService: ShopPopularizePermissionService = ShopPopularizePermissionService.getInstance()

/**
 * Entries that are neither maps nor JSON objects are dropped, and a missing or non-list value
 * gives an empty list.
 */
internal fun Map<String, Any?>.pickContacts(): List<Map<String, Any?>> {
    return asMapList(this["contacts"])
}

internal fun Map<String, Any?>.toPermissionContact(): PopularizePermissionContact {
    val nickname = asString(this["nickname"])
    val userId = asLong(this["userId"])
    val name = asString(this["name"])
    return PopularizePermissionContact(
        userId = userId,
        // Falls back to the nickname when no name is set
        name = if (name.isNotBlank()) name else nickname,
        portrait = asString(this["portrait"]),
        role = asString(this["role"]),
        isRanklist = asBoolean(this["isRanklist"]),
        isPopularize = asBoolean(this["isPopularize"])
    )
}

/**
 * Map keys are turned into strings, so a null key becomes "null". JSONObject.NULL becomes Kotlin
 * null, so callers see one kind of absence.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associateBy({ it.key.toString() }, { it.value })
        is JSONObject -> {
            value.keys().asSequence().associateWith { key ->
                val item = value.opt(key)
                if (item == JSONObject.NULL) null else item
            }
        }
        else -> null
    }
}

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            asMap(value.opt(index))
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Strings are trimmed and lowercased first, so " False " reads as false and "yes" reads as true.
 * Numbers are truncated before the zero test, so 0.5 counts as false and 2 counts as true.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            val text = value.trim().lowercase(Locale.ROOT)
            if (text.isBlank()) false else text !in listOf("0", "false", "否", "关闭", "no")
        }
        else -> defaultValue
    }
}
