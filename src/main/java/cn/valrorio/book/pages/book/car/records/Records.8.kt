package cn.valrorio.book.pages.book.car.records

import org.json.JSONArray
import org.json.JSONObject

private val recordTimeFieldKeys = listOf(
    "updateTime", "bookTime", "modifyTime", "createTime", "updateAt", "updatedAt", "createdAt", "time", "date", "day",
    "uptTime", "uptDate", "upt", "updateDate", "modifyDate"
)

private fun buildRecordListFromBill(bill: Map<String, Any?>): List<List<BillRecordItem>> {
    val groups = mutableListOf<List<BillRecordItem>>()
    // Group order follows the key order, then every cost item, then every sale item; empty groups
    // are dropped so the result never holds an empty list.
    baseRecordGroupKeys.forEach { key -> appendRecordGroup(groups, bill[key]) }
    appendCostSaleGroups(groups, bill)
    return groups
}

private fun appendCostSaleGroups(target: MutableList<List<BillRecordItem>>, bill: Map<String, Any?>) {
    // Each entry of costList and saleList becomes its own group, in list order.
    bill["costList"].asRecordList().forEach { item -> appendRecordGroup(target, item) }
    bill["saleList"].asRecordList().forEach { item -> appendRecordGroup(target, item) }
}

private fun appendRecordGroup(target: MutableList<List<BillRecordItem>>, value: Any?) {
    val group = parseRecordGroup(value)
    if (group.isNotEmpty()) target += group
}

// A group is either a list of records or a single record object.
private fun parseRecordGroup(value: Any?): List<BillRecordItem> {
    // A non-empty list takes priority; an empty list falls through to the single-object check, so
    // "[]" or an empty array yields no group.
    value.asRecordList().takeIf { it.isNotEmpty() }?.let { return it.map(::parseRecordItem) }
    value.asRecordMap()?.takeIf { it.isNotEmpty() }?.let { return listOf(parseRecordItem(it)) }
    return emptyList()
}

private fun parseRecordItem(value: Any?): BillRecordItem {
    val item = value.asRecordMap().orEmpty()
    // Content may be a list or a plain string; a blank string becomes an empty list rather than a
    // one-element list holding "".
    val content = item["content"].asRecordList().ifEmpty {
        item["content"].asRecordString().trim().takeIf { it.isNotEmpty() }?.let { listOf<Any?>(it) }.orEmpty()
    }
    return BillRecordItem(
        status = item["status"].asRecordString(),
        itemName = item["itemName"].asRecordString(),
        content = content,
        imgList = item["imgList"].asRecordList().mapNotNull { image -> image.asRecordString().trim().takeIf { it.isNotEmpty() } },
        person = parseRecordPerson(item),
        time = parseRecordTime(item),
        new = item["new"].asRecordBoolean(),
        sys = item["sys"].asRecordBoolean()
    )
}

private fun parseRecordPerson(row: Map<String, Any?>): String =
    parseRecordField(row, recordPersonFieldKeys)

private fun parseRecordTime(row: Map<String, Any?>): String =
    parseRecordField(row, recordTimeFieldKeys)

// Returns the first non-empty value among the given keys.
private fun parseRecordField(row: Map<String, Any?>, keys: List<String>): String {
    // Key order sets priority, so "updateTime" wins over "createTime" when both are present.
    keys.forEach { key ->
        val value = parseRecordFieldValue(row[key])
        if (value.isNotEmpty()) return value
    }
    return ""
}

// Accepts a plain value or a nested object holding a name or time field.
private fun parseRecordFieldValue(value: Any?): String {
    // Numbers and booleans count as plain values here; only a blank result falls through to the
    // nested object lookup.
    val plain = value.asRecordString().trim()
    if (plain.isNotEmpty()) return plain
    val map = value.asRecordMap().orEmpty()
    listOf(
        "name", "nickName", "nickname", "realName", "realname", "userName", "username", "displayName",
        "createUserName", "updateUserName", "label", "value", "text", "time", "date", "updateTime", "createTime", "upt"
    ).forEach { key ->
        map[key].asRecordString().trim().takeIf { it.isNotEmpty() }?.let { return it }
    }
    return ""
}

/**
 * Numbers are truncated toward zero before clamping, so 4.9 gives 4 and -2 gives 0; unparsable
 * input gives 0.
 */
private fun Any?.rateValue(): Int = asRecordDouble().toInt().coerceIn(0, 5)

private fun Any?.parseProfitSettingContent(): Pair<String, Boolean> {
    val item = asRecordMap().orEmpty()
    val name = item["name"].asRecordString().ifBlank { contentText() }
    return name to item["upt"].asRecordBoolean()
}

private fun Any?.contentText(): String {
    val plain = asRecordString()
    if (plain.isNotEmpty()) return plain
    val item = asRecordMap().orEmpty()
    return item["name"].asRecordString().ifBlank { item["value"].asRecordString() }
}

// Appends the OSS thumbnail style unless the url already carries it.
private fun String.recordThumbUrl(): String =
    trim().takeIf { it.isNotEmpty() }?.let {
        // "a.png" becomes "a.png?x-oss-process=style/suoluetu", while "a.png?v=1" gets
        // "&x-oss-process=..." so existing query parameters are kept.
        if (it.contains("x-oss-process=style/suoluetu")) it else if (it.contains("?")) "$it&x-oss-process=style/suoluetu" else "$it?x-oss-process=style/suoluetu"
    }.orEmpty()

/**
 * "code" wins over "status"; the fallback is used only when neither parses as an integer.
 */
private fun Map<String, Any?>.responseCode(fallback: Int = 0): Int =
    this["code"].asRecordInt(this["status"].asRecordInt(fallback))

private fun Map<String, Any?>.toRecordsRouteState(): RecordsRouteState =
    RecordsRouteState(
        type = this["type"].asRecordString().trim().ifBlank { "查看" },
        billId = this["billId"].asRecordLong()
    )

private fun Any?.asRecordMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is org.json.JSONObject -> this.toMap()
        is String -> this.trim().takeIf { text -> text.startsWith("{") && text.endsWith("}") }
            ?.let { text -> runCatching { org.json.JSONObject(text).toMap() }.getOrNull() }
        else -> null
    }
}

private fun Any?.asRecordList(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is org.json.JSONArray -> List(this.length(), this::opt)
        is String -> this.trim().takeIf { text -> text.startsWith("[") && text.endsWith("]") }
            ?.let { text -> runCatching { org.json.JSONArray(text).let { array -> List(array.length(), array::opt) } }.getOrDefault(emptyList()) }
            .orEmpty()
        else -> emptyList()
    }
}

private fun Any?.asRecordString(fallback: String = ""): String {
    return when (this) {
        // JSON null is treated like Kotlin null so parsed JSON never yields the text "null".
        null, org.json.JSONObject.NULL -> fallback
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> ""
    }
}

private fun Any?.asRecordLong(fallback: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: fallback
        else -> fallback
    }
}

private fun Any?.asRecordInt(fallback: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: fallback
        else -> fallback
    }
}

private fun Any?.asRecordDouble(fallback: Double = 0.0): Double {
    return when (this) {
        is Number -> this.toDouble()
        is String -> this.trim().toDoubleOrNull() ?: fallback
        else -> fallback
    }
}

private fun Any?.asRecordBoolean(): Boolean {
    return when (this) {
        // Only exact numeric 1, "1" or case-insensitive "true" read as true; 2 or "yes" read as
        // false.
        true -> true
        false, null, org.json.JSONObject.NULL -> false
        is Number -> this.toInt() == 1
        is String -> this.trim().lowercase() == "true" || this.trim() == "1"
        else -> false
    }
}

private fun org.json.JSONObject.toMap(): Map<String, Any?> =
    buildMap {
        val keyList = keys()
        while (keyList.hasNext()) {
            val key = keyList.next()
            // opt keeps JSONObject.NULL and nested JSON values as they are; later helpers convert
            // them lazily.
            put(key, opt(key))
        }
    }
