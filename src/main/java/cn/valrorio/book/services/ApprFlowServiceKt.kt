/*
 * Converts approval-flow data held as plain maps into ApprFlowItem objects and lists an item's
 * levels in order. It also recursively turns org.json objects and arrays into nested maps and
 * lists, with JSON nulls becoming Kotlin null.
 */
@file:JvmName("ApprFlowServiceKt")

package cn.valrorio.book.services

import org.json.JSONArray
import org.json.JSONObject

val apprFlowService: ApprFlowService = ApprFlowService.getInstance()

internal fun ApprFlowItem.levels(): List<ApprFlowLevel> {
    // The order is level1 to level5, then lastLevel, then copies, with absent levels dropped. An
    // item with only level2 and copies yields two entries.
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
    // A value that asMap cannot read as a map gives a null level, which leaves that slot unset in
    // the item.
    val level = asMap() ?: return null
    return ApprFlowLevel(
        check = level["check"].asBoolean(),
        persons = level.listValue("persons").map { person ->
            ApprFlowPerson(userId = person["userId"].asLong())
        }
    )
}

@Suppress("UNCHECKED_CAST")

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
        // JSONObject.NULL is a sentinel rather than Kotlin null, so it is mapped to null as well.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
