package cn.valrorio.book.pages.book.manage.export.investment

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import org.json.JSONObject

/**
 * 函数说明：读取路由参数的实际来源。
 *
 * 实现逻辑：优先取 param 字段，其次取 data 字段，二者都无法转换为 Map 时返回原始 Map。
 *
 * @param source 路由参数。
 * @return 实际使用的参数 Map。
 */
private fun routeSource(source: Map<String, Any?>): Map<String, Any?> {
    // A param value that cannot become a Map falls through to data, then to the raw source.
    return asMap(source["param"]) ?: asMap(source["data"]) ?: source
}

/**
 * 函数说明：获取默认日期范围。
 *
 * 实现逻辑：以当前系统日期计算本月首日和本月末日，并统一格式化成 ISO 日期文本。
 *
 * @return 起止日期组成的二元组，格式为 yyyy-MM-dd。
 */
private fun currentMonthRange(): Pair<String, String> {
    val now = LocalDate.now()
    val start = now.withDayOfMonth(1)
    val end = now.withDayOfMonth(now.lengthOfMonth())
    return toDateText(start) to toDateText(end)
}

/**
 * 函数说明：将任意 ISO 日期收敛到当月首日。
 *
 * 实现逻辑：日期可解析时取其所在月份首日，无法解析时原样返回。
 *
 * @param value 原始日期。
 * @return 当月首日或原始文本。
 */
private fun monthStart(value: String): String {
    // Unparseable text comes back unchanged, so callers cannot tell from the result alone whether
    // it was normalised.
    val date = toLocalDateOrNull(value) ?: return value
    return toDateText(date.withDayOfMonth(1))
}

/**
 * 函数说明：将任意 ISO 日期收敛到当月末日。
 *
 * 实现逻辑：使用月份长度生成当月末日；日期无法解析时保留原始文本。
 *
 * @param value 原始日期。
 * @return 当月末日或原始文本。
 */
private fun monthEnd(value: String): String {
    val date = toLocalDateOrNull(value) ?: return value
    return toDateText(date.withDayOfMonth(date.lengthOfMonth()))
}

/**
 * 函数说明：计算两个 ISO 日期之间相差的自然日数量。
 *
 * 实现逻辑：两个日期都能解析时返回绝对差值，任一日期非法时返回 0。
 *
 * @param start 起始日期。
 * @param end 截止日期。
 * @return 自然日差值。
 */
private fun daysBetween(start: String, end: String): Long {
    val startDate = toLocalDateOrNull(start) ?: return 0L
    val endDate = toLocalDateOrNull(end) ?: return 0L
    // abs makes argument order irrelevant, but an unparseable date also gives 0, the same as two
    // equal dates.
    return abs(ChronoUnit.DAYS.between(startDate, endDate))
}

/**
 * 函数说明：判断给定字符串是否为可解析的 ISO 日期。
 *
 * 实现逻辑：复用日期解析函数，解析结果非空即视为合法。
 *
 * @param value 待判断文本。
 * @return 是否为 ISO 日期。
 */
private fun isIsoDate(value: String): Boolean = toLocalDateOrNull(value) != null

/**
 * 函数说明：安全解析 ISO 本地日期。
 *
 * 实现逻辑：截取 yyyy-MM-dd 前十位后调用 LocalDate.parse，解析失败返回 null。
 *
 * @param value 原始日期文本。
 * @return 可解析时返回 LocalDate，否则返回 null。
 */
private fun toLocalDateOrNull(value: String): LocalDate? {
    // Only the first ten characters are parsed, so text with a trailing time part still yields its
    // date, while shorter or non-ISO text gives null.
    return runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
}

/**
 * 函数说明：把 LocalDate 格式化为 ISO 日期文本。
 *
 * 实现逻辑：直接调用 LocalDate 的 toString 输出标准 ISO 日期。
 *
 * @param date 本地日期。
 * @return yyyy-MM-dd 文本。
 */
private fun toDateText(date: LocalDate): String = date.toString()

/**
 * 函数说明：从接口响应中读取业务错误码。
 *
 * 实现逻辑：先读取 code，缺失或无法解析时再读取 status，并统一转换为整数。
 *
 * @param map 响应对象。
 * @return 业务错误码，缺失时为 0。
 */
private fun responseCode(map: Map<String, Any?>): Int {
    // status is read only when code is missing or unparseable; a code of 0 is returned as is and
    // hides status.
    return map["code"].asInt(map["status"].asInt())
}

/**
 * 函数说明：从接口响应中读取提示信息。
 *
 * 实现逻辑：读取 msg 字段并在为空白时回退到调用方给定默认文案。
 *
 * @param map 响应对象。
 * @param defaultValue 默认提示。
 * @return 可展示的响应文案。
 */
private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String {
    return map["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * 函数说明：把列表、数组、JSON 对象或单值转换为字符串列表。
 *
 * 实现逻辑：List、数组和 JSONObject 的值逐个转字符串并过滤空白项，非空白字符串包装成单元素列表，其余类型返回空列表。
 *
 * @param value 原始列表值。
 * @return 过滤空白后的字符串列表。
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        // JSONObject.NULL is a real object, not Kotlin null, so it must be matched explicitly.
        null, JSONObject.NULL -> emptyList()
        is List<*> -> value.mapNotNull { item -> item.asString().takeIf(String::isNotBlank) }
        is Array<*> -> value.mapNotNull { item -> item.asString().takeIf(String::isNotBlank) }
        is JSONObject -> {
            val map = value.toMap()
            map.values.mapNotNull { item -> item.asString().takeIf(String::isNotBlank) }
        }
        is String -> {
            if (value.isBlank()) {
                emptyList()
            } else {
                listOf(value)
            }
        }
        else -> emptyList()
    }
}

/**
 * 函数说明：将 JSON 对象或普通 Map 转换为 Kotlin Map。
 *
 * 实现逻辑：Map 的键统一转为字符串、JSONObject 转 toMap、String 尝试再转 JSONObject，其余类型返回 null。
 *
 * @param value 动态对象。
 * @return Map 结构或 null。
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * 函数说明：将 JSONObject 一级字段转换为 Map。
 *
 * 实现逻辑：遍历 JSONObject.keys，读取 opt 值并把 JSONObject.NULL 归一化为 null。
 *
 * @return Kotlin Map 表示。
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    // Mapping JSONObject.NULL to null lets callers test for absence with plain null checks.
    return keys().asSequence().associateWith { key -> opt(key).let { value -> if (value == JSONObject.NULL) null else value } }
}

/**
 * 函数说明：把动态值安全转换为 Long。
 *
 * 实现逻辑：数值直接转 Long，字符串去除首尾空白后尝试解析，Boolean 按 1/0 处理，空值或无法解析时返回默认值。
 *
 * @param default 默认值，默认为 0。
 * @return Long 值。
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> default
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * 函数说明：把动态值安全转换为 Int。
 *
 * 实现逻辑：数字直接转换，字符串去除首尾空白后尝试解析，Boolean 按 true 和 false 映射为 1 和 0，其余情况返回默认值。
 *
 * @param default 默认值，默认为 0。
 * @return Int 值。
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> default
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * 函数说明：把动态值安全转换为字符串。
 *
 * 实现逻辑：字符串原样返回，数字和布尔转字符串，空值及其他类型返回默认值。
 *
 * @param default 默认值，默认为 ""。
 * @return 字符串值。
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}
