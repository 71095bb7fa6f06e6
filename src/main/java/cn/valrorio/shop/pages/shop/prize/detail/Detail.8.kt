package cn.valrorio.shop.pages.shop.prize.detail

import org.json.JSONArray
import org.json.JSONObject

// Helpers that parse the server response into prize detail data, and the generic
// value converters used by that parsing.
fun parseDetailData(value: Any?): PrizeDetailData? {
    // Returns null when no object remains after unwrapping.
    val root = value.extractDataNode().asMap() ?: return null
    val userInfo = root["userInfo"].asMap()
    return PrizeDetailData(
        id = root["id"].asLong(),
        num = root["num"].asString(),
        prizeType = root["prizeType"].asInt(1),
        status = root["status"].asInt(-1),
        userInfo = PrizeUserInfo(userInfo?.get("name").asString(), userInfo?.get("phone").asString()),
        startTime = root["startTime"].asString(),
        endTime = root["endTime"].asString(),
        prizeTimes = root["prizeTimes"].asString("1"),
        likeCount = root["likeCount"].asInt(),
        remarks = root["remarks"].asString(),
        personType = root["personType"].asInt(-1),
        phoneList = root["phoneList"].asMapList().map { PrizePhoneItem(it["phone"].asString()) },
        settingList = root["settingList"].asMapList().map {
            PrizeSettingItem(it["attributeName"].asString(), it["attributeValue"].asString(), it["attributeRate"].asString())
        },
        recordList = root["recordList"].asMapList().map {
            PrizeRecordItem(it["phone"].asString(), it["pname"].asString(), it["time"].asString())
        },
        likeList = root["likeList"].asMapList().map { person ->
            PrizeLikeGroup(person["phone"].asString(), person["likes"].asMapList().map { PrizeLikeItem(it["phone"].asString(), it["time"].asString()) })
        }
    )
}

private fun parsePrizeTime(time: String): String {
    if (time.isBlank()) return ""
    val normalized = time.replace("-", "/")
    // Cuts at the last colon, so "10:30:15" becomes "10:30"; idx > 0 keeps text whose only colon
    // is the first character.
    val idx = normalized.lastIndexOf(':')
    return if (idx > 0) normalized.substring(0, idx) else normalized
}

private fun parsePrizeTimeFull(time: String): String {
    return time.replace("-", "/")
}

private fun parsePrizePhone(phone: String): String {
    // Only strings longer than 11 characters are masked, so an 11-digit number passes through
    // unchanged; "8613812345678" becomes "861****5678".
    if (phone.isBlank() || phone.length <= 11) return phone
    return phone.take(3) + "****" + phone.takeLast(4)
}

/**
 * The "code" field takes priority; "status" is used only when "code" is missing or not numeric,
 * and 0 when both are.
 */
internal fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

internal fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asString().ifBlank { this["message"].asString(defaultValue) }
}

// Unwraps nested "data" envelopes, at most four levels deep.
internal fun Any?.extractDataNode(): Any? {
    var current = this
    repeat(4) {
        // Each level may itself be a JSON string. Unwrapping stops at the first value that is not
        // an object or has no "data" key, and a null "data" is returned as is.
        val map = current.parseJsonValue().asMap() ?: return current
        if (!map.containsKey("data")) return current
        current = map["data"]
    }
    return current
}

internal fun Any?.parseJsonValue(): Any? {
    if (this !is String) return this
    val text = this.trim()
    if (text.isEmpty()) return this
    // Only text starting with "{" or "[" is parsed; malformed JSON returns the original string
    // instead of throwing.
    if (!text.startsWith("{") && !text.startsWith("[")) return this
    return try {
        if (text.startsWith("{")) JSONObject(text) else JSONArray(text)
    } catch (e: Exception) {
        this
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    val parsed = this.parseJsonValue()
    return when (parsed) {
        is List<*> -> parsed.mapNotNull { it.asMap() }
        is JSONArray -> (0 until parsed.length()).mapNotNull { parsed.opt(it).asMap() }
        else -> emptyList()
    }
}

internal fun Any?.asAnyList(): List<Any?> {
    val parsed = this.parseJsonValue()
    return when (parsed) {
        is List<*> -> parsed as List<Any?>
        is JSONArray -> (0 until parsed.length()).map { parsed.opt(it) }
        else -> emptyList()
    }
}

internal fun Any?.asMap(): Map<String, Any?>? {
    val parsed = this.parseJsonValue()
    return when (parsed) {
        is Map<*, *> -> parsed as Map<String, Any?>
        is JSONObject -> parsed.keys().asSequence().associateWith { parsed.opt(it) }
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    // JSONObject.NULL counts as absent, so it yields the default rather than "null".
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> this.toString()
        is Boolean -> if (this) "true" else "false"
        else -> defaultValue
    }
}

internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Int -> this
        is Long -> this.toInt()
        is Double -> this.toInt()
        is Float -> this.toInt()
        is Number -> this.toInt()
        is String -> this.toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Long -> this
        is Int -> this.toLong()
        is Double -> this.toLong()
        is Float -> this.toLong()
        is Number -> this.toLong()
        is String -> this.toDoubleOrNull()?.toLong() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase()) {
            "1", "true", "是" -> true
            "0", "false", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
