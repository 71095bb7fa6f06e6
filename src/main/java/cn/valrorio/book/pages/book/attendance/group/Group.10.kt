package cn.valrorio.book.pages.book.attendance.group

import org.json.JSONArray
import org.json.JSONObject

private fun Any?.toGroupSettingData(fallbackGroupId: Long): GroupSettingData {
    // Input that is not a map yields the defaults for every field.
    val root = asMap() ?: emptyMap()
    // Some responses wrap the settings in a "setting" object; use it when it has content.
    val source = root["setting"].asMap()?.takeIf { it.isNotEmpty() } ?: root
    val group = source["group"].asMap() ?: emptyMap()
    val workTime = group["workTime"].asMap() ?: emptyMap()
    val outSetting = source["outSetting"].asMap() ?: emptyMap()
    val ruleSetting = source["ruleSetting"].asMap() ?: emptyMap()
    // A missing, zero or negative groupId falls back to the caller's id.
    val groupId = source.firstLong("groupId").takeIf { it > 0L } ?: fallbackGroupId
    // Addresses whose location has no text, no non-zero coordinate and no tianditu data are
    // dropped.
    val addressList = group["addressList"].asMapList()
        .map { it.toGroupAddressData() }
        .filter { it.location.hasAddressValue() }
    return GroupSettingData(
        source.firstString("status").ifBlank { "\u5f00\u542f" },
        groupId,
        GroupSettingGroupData(
            group.firstString("name").ifBlank { "\u8003\u52e4" },
            group["exclude"].asLongList(),
            group.firstString("attendanceType").ifBlank { "\u56fa\u5b9a\u65f6\u95f4\u4e0a\u4e0b\u73ed" },
            GroupWorkTimeData(
                workTime["week"].asStringList().ifEmpty { listOf("\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94") },
                workTime.firstString("start").ifBlank { "09:00" },
                workTime.firstString("end").ifBlank { "18:00" },
            ),
            group.firstString("clockType").ifBlank { "\u5730\u70b9\u6253\u5361" },
            addressList,
        ),
        GroupOutSettingData(
            outSetting.booleanOrDefault("status", true),
            outSetting.booleanOrDefault("ifTakephoto", true),
            outSetting.booleanOrDefault("ifRemarks", true),
        ),
        GroupRuleSettingData(
            ruleSetting.booleanOrDefault("ifTakephoto", false),
            ruleSetting.firstString("lateType"),
            ruleSetting.firstString("absentType"),
            ruleSetting["specialDate"].asStringList(),
        ),
    )
}

private fun Map<String, Any?>.toGroupAddressData(): GroupAddressData {
    val location = this["location"].asMap() ?: emptyMap()
    return GroupAddressData(
        GroupLocationData(
            location.firstString("title"),
            location.firstString("address"),
            location.firstDouble("longitude"),
            location.firstDouble("latitude"),
            location.firstDouble("lng"),
            location.firstDouble("lat"),
            location["tianditu"].asMap() ?: emptyMap(),
        ),
        // Non-positive radius falls back to 50.
        firstInt("around").takeIf { it > 0 } ?: 50,
    )
}

/**
 * A coordinate of exactly 0.0 counts as unset.
 */
private fun GroupLocationData.hasAddressValue(): Boolean =
    title.isNotBlank() ||
        address.isNotBlank() ||
        longitude != 0.0 ||
        latitude != 0.0 ||
        lng != 0.0 ||
        lat != 0.0 ||
        tianditu.isNotEmpty()

private fun GroupSettingData.toMap(): Map<String, Any?> =
    mapOf(
        "status" to status,
        "groupId" to groupId,
        "group" to group.toMap(),
        "outSetting" to outSetting.toMap(),
        "ruleSetting" to ruleSetting.toMap(),
    )

private fun GroupSettingGroupData.toMap(): Map<String, Any?> =
    mapOf(
        "name" to name,
        "exclude" to exclude,
        "attendanceType" to attendanceType,
        "workTime" to workTime.toMap(),
        "clockType" to clockType,
        "addressList" to addressList.map { it.toMap() },
    )

private fun GroupWorkTimeData.toMap(): Map<String, Any?> =
    mapOf(
        "week" to week,
        "start" to start,
        "end" to end,
    )

private fun GroupAddressData.toMap(): Map<String, Any?> =
    mapOf(
        "location" to location.toMap(),
        "around" to around,
    )

private fun GroupLocationData.toMap(): Map<String, Any?> =
    mapOf(
        "title" to title,
        "address" to address,
        "longitude" to longitude,
        "latitude" to latitude,
        "lng" to lng,
        "lat" to lat,
        "tianditu" to tianditu,
    )

private fun GroupOutSettingData.toMap(): Map<String, Any?> =
    mapOf(
        "status" to status,
        "ifTakephoto" to ifTakephoto,
        "ifRemarks" to ifRemarks,
    )

private fun GroupRuleSettingData.toMap(): Map<String, Any?> =
    mapOf(
        "ifTakephoto" to ifTakephoto,
        "lateType" to lateType,
        "absentType" to absentType,
        "specialDate" to specialDate,
    )

private fun Map<String, Any?>.responseCode(): Int =
    this["code"].asInt(this["status"].asInt())

private fun Map<String, Any?>.responseMsg(default: String): String =
    firstString("msg", "message", "errMsg").ifBlank { default }

private fun Any?.unwrapData(): Any? {
    val map = asMap()
    // A "data" key that is absent or null leaves the whole value as it is.
    return if (map != null && map["data"] != null) map["data"] else this
}

private fun Any?.toRecordRows(): List<Map<String, Any?>> {
    val rows = asMapList()
    // Rows may be a top-level list or sit under a "list" field. A non-empty top-level list wins.
    if (rows.isNotEmpty()) return rows
    return asMap()?.get("list").asMapList()
}

private fun Map<String, Any?>.firstString(vararg keys: String): String {
    for (key in keys) {
        val value = this[key].asString()
        if (value.isNotBlank()) return value
    }
    return ""
}

private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    for (key in keys) {
        // Long.MIN_VALUE marks a missing or unparseable value, so the next key is tried. A stored
        // value of exactly Long.MIN_VALUE is also skipped, and the result is then 0.
        val value = this[key].asLong(Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    for (key in keys) {
        val value = this[key].asInt(Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

private fun Map<String, Any?>.firstDouble(vararg keys: String): Double {
    for (key in keys) {
        val value = this[key].asDouble(Double.NaN)
        if (!value.isNaN()) return value
    }
    return 0.0
}

private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    for (key in keys) {
        // Stops at the first key that is present, even when its value is null or unreadable. This
        // differs from firstString, which skips blank values and tries the next key.
        if (containsKey(key)) return this[key].asBoolean()
    }
    return false
}

/**
 * A key that is present with a null value still goes through asBoolean and does not use the
 * default.
 */
private fun Map<String, Any?>.booleanOrDefault(key: String, default: Boolean): Boolean =
    if (containsKey(key)) this[key].asBoolean() else default

private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> buildMap {
        // Keys are stringified. If two keys stringify alike, the later one overwrites the earlier.
        this@asMap.forEach { (key, value) -> put(key.toString(), value.normalizeJsonValue()) }
    }
    is JSONObject -> toMapValue()
    is String -> trim().takeIf { it.isNotEmpty() }?.let {
        // Blank or invalid JSON text gives null instead of throwing.
        runCatching { JSONObject(it).toMapValue() }.getOrNull()
    }
    else -> null
}

private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
    is String -> trim().takeIf { it.isNotEmpty() }?.let {
        runCatching {
            // Text starting with "[" is read as an array. Any other text is read as an object
            // whose "list" field holds the rows. Unparseable text gives an empty list.
            if (it.startsWith("[")) JSONArray(it).asMapList() else JSONObject(it).toMapValue()["list"].asMapList()
        }.getOrDefault(emptyList())
    }.orEmpty()
    else -> emptyList()
}

private fun Any?.asValueList(): List<Any?> = when (this) {
    is List<*> -> map { it.normalizeJsonValue() }
    is JSONArray -> toListValue()
    is String -> trim().takeIf { it.isNotEmpty() }?.let {
        runCatching { JSONArray(it).toListValue() }.getOrDefault(emptyList())
    }.orEmpty()
    else -> emptyList()
}

/**
 * Nulls, maps and lists become "" and are dropped with the blank strings.
 */
private fun Any?.asStringList(): List<String> = asValueList()
    .map { it.asString() }
    .filter { it.isNotBlank() }

/**
 * Entries that can't be read as a Long are kept as 0, not removed.
 */
private fun Any?.asLongList(): List<Long> = asValueList()
    .map { it.asLong() }

private fun JSONObject.toMapValue(): Map<String, Any?> =
    buildMap {
        val keys = this@toMapValue.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, opt(key).normalizeJsonValue())
        }
    }

private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { opt(it).normalizeJsonValue() }

private fun Any?.normalizeJsonValue(): Any? = when (this) {
    // JSONObject.NULL becomes null, so later type checks treat it as absent.
    null, JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}

private fun Any?.asString(default: String = ""): String = when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> default
}

/**
 * Numbers are truncated, so 2.9 becomes 2. A string such as "2.9" fails toLongOrNull and gives the
 * default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}
