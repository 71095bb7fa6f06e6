/*
 * Converts loosely typed payloads into alarm plan items and notepad alarm items, and exposes the
 * AlarmService singleton through a top-level value and a Java-visible getter. Input can be a list,
 * an org.json array, or JSON text. asList parses it, and normalizeJsonValue turns nested JSON
 * objects and arrays into plain maps and lists.
 */
@file:JvmName("AlarmServiceKt")

package cn.valrorio.book.services

import org.json.JSONArray
import org.json.JSONObject

/**
 * This top-level value is initialised once, and getAlarmService returns that same instance.
 */
val alarmService = AlarmService.getInstance()

@JvmName("getAlarmServiceCall") fun getAlarmService(): AlarmService = alarmService

/**
 * Entries that are not maps are skipped rather than failing the whole list.
 */
internal fun Any?.asAlarmItems(): List<AlarmPlanItem> = asList().mapNotNull { item ->
    val map = item.asMap() ?: return@mapNotNull null
    map.toAlarmPlanItem()
}

internal fun Any?.asNotepadAlarmItems(): List<NotepadAlarmItem> {
    val list = asList()
    // The items may also be wrapped in an object under "list", "data" or "data.list"
    val target = if (list.isNotEmpty()) list else {
        val map = asMap()
        when {
            map == null -> list
            // The checks run in order: a non-empty "list" wins over "data". If "data" is an
            // object, its nested "list" is used; otherwise the result is empty.
            map["list"].asList().isNotEmpty() -> map["list"].asList()
            map["data"].asList().isNotEmpty() -> map["data"].asList()
            else -> map["data"].asMap()?.get("list").asList()
        }
    }
    return target.mapNotNull { item ->
        item.toNotepadAlarmItem()
    }
}

private fun Any?.toNotepadAlarmItem(): NotepadAlarmItem? {
    val map = asMap() ?: return null
    // Fields may sit under a nested "notepad" object. Each field takes the first non-null of its
    // alternative keys, even if that value is blank.
    val alarmMap = map["notepad"].asMap() ?: map
    val id = (alarmMap["id"] ?: alarmMap["notepadId"]).asLong(0L)
    // A missing or unparsable id defaults to 0, so that item is dropped.
    if (id <= 0) return null

    val dateValue = (alarmMap["date"] ?: alarmMap["notepadDate"] ?: alarmMap["createTime"]).asString()
    val alarmDateValue = (alarmMap["alarmDate"] ?: alarmMap["notepadAlarmDate"]).asString()

    return NotepadAlarmItem(
        id = id,
        name = (alarmMap["name"] ?: alarmMap["notepadName"] ?: alarmMap["title"]).asString(),
        content = (alarmMap["content"] ?: alarmMap["notepadContent"]).asString(),
        imgList = (alarmMap["imgList"] ?: alarmMap["notepadImgList"] ?: alarmMap["imgs"]).asStringList(),
        date = dateValue.ifBlank { alarmMap["dateStr"].asString() },
        alarmDate = alarmDateValue,
        period = (alarmMap["period"] ?: alarmMap["notepadPeriod"]).asInt(0),
    )
}

private fun Map<String, Any?>.toAlarmPlanItem(): AlarmPlanItem =
    AlarmPlanItem(
        type = this["type"].asString(),
        bill = this["bill"],
        customer = this["customer"],
        alarm = this["alarm"].asMap().orEmpty().let {
            AlarmPlanAlarmInfo(
                id = it["id"].asLong(),
                alarmTime = it["alarmTime"].asLong(),
                carSystem = it["carSystem"].asString(),
                content = it["content"].asString(),
            )
        }
    )

private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> this
    is JSONArray -> this.toListValue()
    is String -> runCatching {
        JSONArray(this).toListValue()
    }.getOrDefault(emptyList())
    else -> emptyList()
}

internal fun Any?.asStringList(): List<String> {
    val list = asList()
        .map { it.asString().trim() }
        .filter { it.isNotEmpty() }
    if (list.isNotEmpty()) {
        return list
    }
    // Fall back to a comma-separated string
    val raw = asString()
    return raw.split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() && it != "[]" }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(this.opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (i in 0 until this.length()) {
        list.add(normalizeJsonValue(this.opt(i)))
    }
    return list
}

private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    // JSONObject.NULL becomes a real null, so callers never see the sentinel.
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> value.toListValue()
    else -> value
}
