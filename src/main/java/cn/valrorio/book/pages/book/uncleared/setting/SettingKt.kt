/*
 * Turns loosely typed values into Kotlin maps, lists and typed primitives, and builds the setting
 * page's contact choices, amount text and pay-type items from them. The values can be org.json
 * objects, arrays, maps or JSON text. asMap and toListValue replace JSONObject, JSONArray and
 * JSONObject.NULL recursively through toJsonValue. The as* converters then read single fields,
 * each falling back to a default on null or unconvertible input. No state is shared between calls.
 */
package cn.valrorio.book.pages.book.uncleared.setting

import java.math.BigDecimal
import java.text.DecimalFormat
import org.json.JSONArray
import org.json.JSONObject

// Top-level helpers of the setting page: converting loose JSON and map values into typed values,
// parsing amounts and dates, and building pay-type lists.
internal fun Any?.asContactChoice(): SettingContactChoice {
    // Anything that is not a map or valid JSON object text gives the no-argument
    // SettingContactChoice; missing keys read as 0L or "".
    val map = asMap() ?: return SettingContactChoice()
    return SettingContactChoice(
        map["userId"].asLong(),
        map["name"].asString(),
        map["portrait"].asString()
    )
}

internal fun Any?.parseAmountText(): String {
    if (this == null || this == JSONObject.NULL) return "0"
    return when (this) {
        is String -> this.trim().ifBlank { "0" }
        is Number -> formatAmount(this.toDouble())
        else -> "0"
    }
}

private fun formatAmount(value: Double): String {
    val safe = if (value.isFinite()) value else 0.0
    // BigDecimal.valueOf keeps the Double's shortest decimal form; the pattern groups thousands
    // and keeps at most two decimals, so 1234.567 gives "1,234.57", while NaN or infinity gives
    // "0".
    return DecimalFormat("#,##0.##").format(BigDecimal.valueOf(safe))
}

private fun String.normalizeDateLabel(): String {
    // Digit runs 5, 6 and 7 give "0005-06-07"; a run too long for Int becomes 0 and fails the
    // checks, and day is not checked against month.
    val numbers = Regex("""\d+""").findAll(this).map { it.value.toIntOrNull() ?: 0 }.toList()
    if (numbers.size < 3) return ""
    val year = numbers[0]
    val month = numbers[1]
    val day = numbers[2]
    if (year <= 0 || month !in 1..12 || day !in 1..31) return ""
    return year.toString().padStart(4, '0') + "-" +
        month.toString().padStart(2, '0') + "-" +
        day.toString().padStart(2, '0')
}

internal fun Any?.extractPayTypeItems(): List<SettingCustomItem> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asMap()?.toCustomItemOrNull() }
        is JSONArray -> this.toListValue().extractPayTypeItems()
        else -> emptyList()
    }
}

private fun Map<String, Any?>.toCustomItemOrNull(): SettingCustomItem? {
    // The first key present wins even if its value is blank, so a blank "itemName" hides "name".
    val name = valueOf("itemName", "name", "payType", "account").asString().trim()
    if (name.isBlank()) return null
    return SettingCustomItem(
        valueOf("id", "itemId", "payTypeId").asLong(),
        name,
        valueOf("balance", "money", "amount").asDouble()
    )
}

private fun SettingCustomItem.toRouteMap(): Map<String, Any?> {
    // The name goes under both "itemName" and "name", so toCustomItemOrNull reads it back either
    // way.
    return mapOf(
        "id" to id,
        "itemName" to itemName,
        "name" to itemName,
        "balance" to balance
    )
}

private fun List<SettingCustomItem>.upsertPayType(item: SettingCustomItem): List<SettingCustomItem> {
    if (item.itemName.isBlank()) return this
    var replaced = false
    val next = map { old ->
        val sameId = item.id > 0L && old.id == item.id
        val sameName = item.id <= 0L && old.itemName == item.itemName
        if (sameId || sameName) {
            replaced = true
            item
        } else {
            old
        }
    }
    return if (replaced) next else next + item
}

private fun Map<String, Any?>.valueOf(vararg keys: String): Any? {
    // The return inside forEach leaves valueOf itself, because forEach is inline.
    keys.forEach { key -> if (containsKey(key)) return get(key) }
    return null
}

/**
 * "status" is used only when "code" is missing or unconvertible, so {"status":"200"} gives 200.
 */
internal fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

internal fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

internal fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> this.entries.associate { (k, v) -> k.toString() to v.toJsonValue() }
        is JSONObject -> toMap(this)
        is String -> runCatching { toMap(JSONObject(this)) }.getOrNull()
        else -> null
    }
}

internal fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toDouble()
        is String -> this.trim().replace(",", "").toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

internal fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun toMap(json: JSONObject): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    json.keys().forEach { key ->
        result[key] = json.opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        is JSONObject -> toMap(this)
        is JSONArray -> toListValue()
        // Nested JSON null becomes plain null, so converted maps hold no JSONObject.NULL.
        JSONObject.NULL -> null
        else -> this
    }
}
