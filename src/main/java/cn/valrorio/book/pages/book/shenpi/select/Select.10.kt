package cn.valrorio.book.pages.book.shenpi.select

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** 输出默认本月一号到本月底的日期区间。 */
private fun currentMonthRange(): Pair<String, String> {
    val today = LocalDate.now()
    return today.withDayOfMonth(1).format(DateTimeFormatter.ISO_LOCAL_DATE) to
        YearMonth.from(today).atEndOfMonth().format(DateTimeFormatter.ISO_LOCAL_DATE)
}

/**
 * 起止日期不能倒过来：起始日期晚于结束日期时，根据正在编辑的一端修正另一端。
 */
private fun resolvePickerDateRange(
    fromDate: String,
    toDate: String,
    editedIndex: Int,
): Pair<String, String> {
    // Either side that cannot be parsed becomes today before the order check.
    val fallbackEnd = LocalDate.now()
    var startDate = fromDate.toPickerDate(isEnd = false) ?: fallbackEnd
    var endDate = toDate.toPickerDate(isEnd = true) ?: fallbackEnd

    if (startDate.isAfter(endDate)) {
        // Index 1 means the end was edited. Start 2024-05-20 with end 2024-03-10 gives start
        // 2024-03-01; editing the other end instead moves the end to 2024-05-31.
        if (editedIndex == 1) {
            startDate = endDate.withDayOfMonth(1)
        } else {
            endDate = YearMonth.from(startDate).atEndOfMonth()
        }
    }

    return startDate.format(DateTimeFormatter.ISO_LOCAL_DATE) to
        endDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
}

private fun String.toPickerDate(isEnd: Boolean): LocalDate? {
    val parts = trim().replace("/", "-").split("-")
    // Placeholder text such as "----/--/--" contains "----" and gives null, so the caller falls
    // back to today.
    if (parts.size < 2 || contains("----")) return null

    val year = parts[0].toIntOrNull() ?: return null
    // Month is clamped to 1..12 and day to the month's length, so "2024-02-31" becomes 2024-02-29.
    val month = parts[1].toIntOrNull()?.coerceIn(1, 12) ?: return null
    val lastDay = YearMonth.of(year, month).lengthOfMonth()
    // With no day part, an end date takes the month's last day and a start date takes day 1, so
    // "2024-02" gives 2024-02-29 as an end.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, lastDay)
        ?: if (isEnd) lastDay else 1
    return LocalDate.of(year, month, day)
}

private const val EmptyDateText = "----/--/--"

/** 空白或占位日期返回占位符或空串，其余统一成以 "-" 分隔的文本。 */
private fun String.dateOrBlank(keepPlaceholder: Boolean): String {
    val value = trim().replace("/", "-")
    // Three placeholder spellings count as empty once slashes are turned into dashes.
    if (value.isBlank() || value == EmptyDateText.replace("/", "-") || value == "---- -- --") {
        return if (keepPlaceholder) EmptyDateText else ""
    }
    return value
}

private fun String.typeText(): String = when (this) {
    "" -> "全部账单"
    "到店记录" -> "客户售后记账"
    else -> this
}

/** 去掉千分号后转换成金额，无法解析时按 0 处理。 */
private fun String.asMoney(): Double {
    val text = trim().replace(",", "")
    return text.toDoubleOrNull() ?: 0.0
}

/** 金额按两位小数展示，整数金额不带小数部分。 */
private fun Double.formatMoney(): String {
    // Rounds to cents first, so 3.999 shows as "4" and 2.5 as "2.50".
    val rounded = kotlin.math.round(this * 100.0) / 100.0
    return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else "%.2f".format(rounded)
}

/** 优先使用后端主键，缺失时按序号生成 id。 */
private fun Map<String, Any?>.itemId(index: Int): Long {
    val directId = firstLong("id", "billId", "_id")
    // A missing or non-positive id becomes the 1-based position, so index 0 gives 1.
    return if (directId > 0L) directId else index + 1L
}

/** 兼容已解析对象、Map 和 JSON 文本三种来源。 */
private fun Any?.toSelectPerson(): SelectPerson {
    if (this is SelectPerson) return this
    val source = asMap() ?: return SelectPerson()
    val nickname = source["nickname"].asText()
    return SelectPerson(
        uid = source.firstLong("userId", "uid", "id"),
        nickname = source["name"].asText(nickname).ifBlank { nickname },
        portrait = source["portrait"].asText(source["portraitUrl"].asText()),
    )
}

/** 审批批量结果读取成功数和无权限数，兼容少量字段别名。 */
private fun Any?.toApprovalResult(): SelectApprovalResult {
    val source = asMap() ?: return SelectApprovalResult()
    return SelectApprovalResult(
        success = source.firstInt("count", "success", "ok"),
        noAuth = source.firstInt("noauth", "noAuth", "noAuthority"),
    )
}

/** 状态码可能在 code 字段，也可能在 status 字段。 */
private fun Map<String, Any?>.responseCode(): Int {
    return firstInt("code", "status")
}

/** 错误信息优先取 msg，其次取 message。 */
private fun Map<String, Any?>.messageText(fallback: String = ""): String {
    return this["msg"].asText(this["message"].asText(fallback))
}

/** 返回第一个大于 0 的字段值。 */
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    // Zero and negative values are skipped, so the next alias is tried.
    return keys.firstNotNullOfOrNull { key -> this[key].asLong().takeIf { it > 0L } } ?: 0L
}

/** 返回第一个非 0 的字段值。 */
private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    // Only 0 is skipped here, so a negative value is returned.
    return keys.firstNotNullOfOrNull { key -> this[key].asInt().takeIf { it != 0 } } ?: 0
}

/** 按第一个存在的字段取布尔值，即使该值为 false 也不再查看后续别名。 */
private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    // A key that is present but null still stops the search and yields false.
    val key = keys.firstOrNull { containsKey(it) } ?: return false
    return this[key].asBoolean()
}

/** 主数组为空时继续查看兼容字段。 */
private fun Map<String, Any?>.firstMapList(vararg keys: String): List<Map<String, Any?>> {
    return keys.firstNotNullOfOrNull { key -> this[key].asMapList().takeIf { it.isNotEmpty() } }
        ?: emptyList()
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    // 字符串按 JSON 对象解析，解析失败返回 null
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
}

/** 把列表、JSON 数组、单个 JSON 对象或数组字符串统一转换成 Map 列表。 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> toListValue().mapNotNull { it.asMap() }
    is JSONObject -> listOf(toMapValue())
    is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = when (val value = opt(key)) {
            // JSONObject.NULL becomes a real null, so asText defaults and Map lookups treat it as
            // absent.
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

private fun Any?.asText(default: String = ""): String = when (this) {
    null -> default
    is String -> this
    is Number, is Boolean -> toString()
    else -> toString()
}

private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    else -> default
}

private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}

private fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> default
    }
    else -> default
}
