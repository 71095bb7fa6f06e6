@file:JvmName("ApprFlowServiceKt")

package cn.valrorio.book.services

import org.json.JSONArray
import org.json.JSONObject

val apprFlowService: ApprFlowService = ApprFlowService.getInstance()

internal fun ApprFlowItem.levels(): List<ApprFlowLevel> {
    // Absent levels are dropped, so indexes in the result do not match level numbers; copies, when
    // present, is always last.
    return listOfNotNull(level1, level2, level3, level4, level5, lastLevel, copies)
}

internal fun Map<String, Any?>.toApprFlowItem(): ApprFlowItem {
    return ApprFlowItem(
        level1 = get("level1").asLevel(),
        level2 = get("level2").asLevel(),
        level3 = get("level3").asLevel(),
        level4 = get("level4").asLevel(),
        level5 = get("level5").asLevel(),
        lastLevel = get("lastLevel").asLevel(),
        copies = get("copies").asLevel()
    )
}

private fun Any?.asLevel(): ApprFlowLevel? {
    // Anything that is not a map, JSONObject or valid JSON object text counts as no level, not as
    // an empty one.
    val level = asMap() ?: return null
    return ApprFlowLevel(
        check = level["check"].asBoolean(),
        persons = level.listValue("persons").map { person ->
            ApprFlowPerson(userId = person["userId"].asLong())
        }
    )
}

internal fun Map<String, Any?>.responseCode(): Int {
    // A numeric "code" wins; a missing or unparseable "code" falls back to "status", and both
    // missing gives 0.
    return get("code").asInt(get("status").asInt())
}

internal fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> {
    return get(key).asMapList()
}

/**
 * The cast is unchecked, so a map with non-String keys passes here and fails only when read by
 * key.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }

private fun Any?.asMapList(): List<Map<String, Any?>> =
    when (this) {
        is List<*> -> mapNotNull { item -> item.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until length()) {
                // Elements that are not objects are skipped silently, so the list can be shorter
                // than the array.
                opt(i).asMap()?.let(::add)
            }
        }
        is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }

private fun JSONObject.toMap(): Map<String, Any?> {
    val map: MutableMap<String, Any?> = LinkedHashMap()
    keys().forEach { key -> map.put(key, normalizeJsonValue(opt(key))) }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val list: MutableList<Any?> = ArrayList()
    for (i in 0 until length()) {
        list.add(normalizeJsonValue(opt(i)))
    }
    return list
}

private fun normalizeJsonValue(value: Any?): Any? =
    when (value) {
        // JSONObject.NULL becomes plain null so callers never see the sentinel.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }

private fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }

private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String ->
            when (trim().lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                else -> defaultValue
            }
        else -> defaultValue
    }
