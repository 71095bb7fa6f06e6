package cn.valrorio.book.pages.book.manage.contacts.date_range

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private val DateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

private fun validateDateRange(
    field: DateRangeField,
    date: String,
    info: DateRangeContactInfo
): DateValidationResult {
    if (isStartField(field)) {
        val pairedField = pairedEndField(field)
        val pairedRaw = info.fieldValue(pairedField)
        val pairedDate = toFixedDateValue(pairedRaw)
        // The end date limits the start only when it holds a fixed date; any other end value
        // leaves the start unchecked against it.
        if (toDateDisplayLabel(pairedRaw) == "选择固定日期" &&
            pairedDate.isNotBlank() &&
            date > pairedDate
        ) {
            return DateValidationResult(false, "开始日期不能超过结束日期")
        }
        // The upper bound applies to start fields only; end fields are never checked against it.
        if (date > maxDateText()) {
            return DateValidationResult(false, "开始日期不能超过${maxDateText()}")
        }
    } else {
        val pairedField = pairedStartField(field)
        val pairedRaw = info.fieldValue(pairedField)
        val pairedDate = toFixedDateValue(pairedRaw)
        // A blank start shows as "不限制" and has no fixed value, so the end date is then accepted as
        // is.
        if (toDateDisplayLabel(pairedRaw) != "不限制" &&
            pairedDate.isNotBlank() &&
            date < pairedDate
        ) {
            return DateValidationResult(false, "结束日期不能小于开始日期")
        }
    }
    return DateValidationResult(true)
}

private fun isStartField(field: DateRangeField): Boolean {
    return field == DateRangeField.StockStart ||
            field == DateRangeField.SoldStart ||
            field == DateRangeField.DailyStart
}

private fun pairedStartField(field: DateRangeField): DateRangeField {
    return when (field) {
        DateRangeField.StockEnd -> DateRangeField.StockStart
        DateRangeField.SoldEnd -> DateRangeField.SoldStart
        DateRangeField.DailyEnd -> DateRangeField.DailyStart
        else -> field
    }
}

private fun pairedEndField(field: DateRangeField): DateRangeField {
    return when (field) {
        DateRangeField.StockStart -> DateRangeField.StockEnd
        DateRangeField.SoldStart -> DateRangeField.SoldEnd
        DateRangeField.DailyStart -> DateRangeField.DailyEnd
        else -> field
    }
}

private fun toDateDisplayLabel(label: String): String {
    val trimmed = label.trim()
    if (trimmed.isBlank()) return "不限制"
    // Any value carrying the "自定义日期-" marker shows as the fixed-date label, whatever date follows
    // it.
    if (trimmed.contains("自定义日期-")) return "选择固定日期"
    return trimmed
}

private fun toFixedDateValue(value: String): String {
    val trimmed = value.trim()
    // Values without the marker give "", so callers treat them as having no fixed date.
    if (!trimmed.contains("自定义日期-")) return ""
    return trimmed.replace("自定义日期-", "")
}

private fun currentDateText(): String {
    return LocalDate.now().format(DateFormatter)
}

private fun maxDateText(): String {
    // The bound is the last day of the year five years after the current one, computed from the
    // system clock on every call.
    val nextYear = LocalDate.now().year + 5
    return "$nextYear-12-31"
}

private fun routeSource(source: Map<String, Any?>): Map<String, Any?> {
    // Responses may wrap the payload in "data"; when that is absent or not a map, the source
    // itself is read.
    return asMap(source["data"]) ?: source
}

internal fun toDateRangeContactInfo(source: Map<String, Any?>): DateRangeContactInfo {
    val realName = text(source, "realname", "rl")
    val nickname = text(source, "nickname", "nk")
    val alias = text(source, "userAlias")
    // The name falls back in the order alias, real name, nickname; each step applies only when the
    // previous one is blank.
    val name = text(source, "name", "na").ifBlank {
        alias.ifBlank { realName.ifBlank { nickname } }
    }
    return DateRangeContactInfo(
        userId = asLong(value(source, "userId")),
        name = name,
        phone = text(source, "phone", "ph"),
        role = text(source, "role"),
        roleId = asLong(value(source, "roleId")),
        roleName = text(source, "roleName", "rN"),
        portrait = text(source, "portrait", "pt"),
        stockStart = text(source, "startDate", "sD"),
        stockEnd = text(source, "endDate", "eD"),
        soldStart = text(source, "soldStartDate"),
        soldEnd = text(source, "soldEndDate"),
        dailyStart = text(source, "dailyStartDate"),
        dailyEnd = text(source, "dailyEndDate")
    )
}

private fun responseCode(source: Map<String, Any?>): Int {
    // A missing or non-numeric code reads as 0.
    return asLong(source["code"] ?: source["status"]).toInt()
}

private fun responseMessage(source: Map<String, Any?>, default: String): String {
    return asString(source["msg"] ?: source["message"], default).ifBlank { default }
}

private fun value(source: Map<String, Any?>, primary: String, alias: String? = null): Any? {
    // A present alias key wins even when its value is null, and the primary key is then never
    // read.
    if (alias != null && source.containsKey(alias)) return source[alias]
    return source[primary]
}

private fun text(source: Map<String, Any?>, primary: String, alias: String? = null): String {
    return asString(value(source, primary, alias))
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        // A string is parsed as a JSON object; unparsable text yields null instead of throwing.
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> default
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is Boolean -> if (value) 1L else 0L
        is String -> value.trim().toLongOrNull() ?: default
        else -> default
    }
}

private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> default
        is String -> value
        else -> value.toString()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Nested JSON values are converted recursively, so JSONObject.NULL becomes null at every
        // depth.
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (i in 0 until length()) {
        result += normalizeJsonValue(opt(i))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
