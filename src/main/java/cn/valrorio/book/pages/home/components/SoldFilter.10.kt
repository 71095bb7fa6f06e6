package cn.valrorio.book.pages.home.components

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import org.json.JSONArray
import org.json.JSONObject

private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

private fun getSelectedText(item: SoldSelectedItem, currentLoan: List<String>): String {
    val raw = item.value
    // For 收支项目, values longer than two characters lose their first two characters before display,
    // so "ab食宿" shows as "食宿". Values of two characters or fewer are shown unchanged.
    val baseText = when (item.type) {
        "收车人", "销售人", "合车人" -> toPersonFilterRefList(raw).joinToString("、") { it.name }
        "总览关联账本" -> toLinkBookFilterRefList(raw).joinToString("、") { it.name }
        "收支项目" -> asStringList(raw).joinToString("、") { v -> if (v.length > 2) v.substring(2) else v }
        else -> {
            if (raw is List<*>) {
                raw.joinToString("、") { value -> value?.toString().orEmpty().replace("只显示", "") }
            } else {
                raw?.toString().orEmpty().replace("只显示", "")
            }
        }
    }
    // The chosen loan options are appended only when the displayed text is exactly "贷款". A
    // multi-value selection that merely includes it gets nothing appended.
    if (item.type == "销售方式" && baseText == "贷款" && currentLoan.isNotEmpty()) {
        return "$baseText ${currentLoan.joinToString("、")}"
    }
    return baseText
}

// Unknown date types fall back to the sale date.
private fun resolveDateType(sourceDateType: String): String {
    val trimmed = sourceDateType.trim()
    // Matching is exact after trimming, so any other spelling falls back to 销售日期.
    return soldDateTypeOptions.firstOrNull { it == trimmed } ?: "销售日期"
}

private fun getDisplayStartDate(params: SoldFilterParams): String {
    // 上牌日期 reads its own in-use fields. Every other date type shares startDate and endDate.
    return if (resolveDateType(params.dateType) == "上牌日期") params.startInuseDate else params.startDate
}

private fun getDisplayEndDate(params: SoldFilterParams): String {
    return if (resolveDateType(params.dateType) == "上牌日期") params.endInuseDate else params.endDate
}

private fun resolveDateTextForPicker(sourceDateText: String, fallbackDateText: String): String {
    val normalized = sourceDateText.trim().replace("/", "-")
    if (normalized.isEmpty()) return fallbackDateText
    // A text containing "----" is treated as unset, just like an empty one, and the fallback is
    // shown instead.
    if (normalized.contains("----")) return fallbackDateText
    return normalized
}

private fun isYearMonthDateType(dateType: String): Boolean = dateType == "上牌日期"

private fun toYearMonthText(dateText: String): String {
    val normalized = dateText.trim().replace("/", "-")
    // Keeps only the "yyyy-MM" prefix of a full date. Text shorter than seven characters comes
    // back unchanged.
    return if (normalized.length >= 7) normalized.substring(0, 7) else normalized
}

private fun getComparableDateText(dateText: String, dateType: String): String {
    val normalized = dateText.trim().replace("/", "-")
    // Year-month types are compared as the first day of their month, so "yyyy/MM/dd" becomes
    // "yyyy-MM-01". This lets them order like full dates.
    return if (isYearMonthDateType(dateType)) "${toYearMonthText(normalized)}-01" else normalized
}

private fun buildRangeStartDateByType(baseDateText: String, dateType: String): String {
    return if (isYearMonthDateType(dateType)) {
        // The month bounds are computed on a full date and then cut back to year-month. This keeps
        // both ends of the range in the same format the picker uses.
        val month = DateUtils.getMonthSEDate(getComparableDateText(baseDateText, dateType))
        DateUtils.getDateYearMonth(month.start)
    } else {
        DateUtils.getMonthSEDate(baseDateText).start
    }
}

private fun buildRangeEndDateByType(baseDateText: String, dateType: String): String {
    return if (isYearMonthDateType(dateType)) {
        val month = DateUtils.getMonthSEDate(getComparableDateText(baseDateText, dateType))
        DateUtils.getDateYearMonth(month.end)
    } else {
        DateUtils.getMonthSEDate(baseDateText).end
    }
}

private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
        "noMember" to noMember,
        "remarks" to remarks,
        "overview" to overview,
    )
}

private fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name,
    )
}

private fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId,
    )
}

private fun asMap(x: Any?): Map<String, Any?>? {
    // The cast assumes string keys without checking them. A string that is not a JSON object
    // yields null instead of throwing.
    return when (x) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (x as Map<String, Any?>)
        is JSONObject -> x.toMap()
        is String -> runCatching { JSONObject(x).toMap() }.getOrNull()
        else -> null
    }
}

private fun asStringList(x: Any?): List<String> {
    return when (x) {
        is List<*> -> x.mapNotNull { it?.toString()?.takeIf { s -> s.isNotBlank() } }
        is JSONArray -> {
            val out = mutableListOf<String>()
            for (i in 0 until x.length()) {
                val s = x.opt(i)?.toString()?.takeIf { it.isNotBlank() } ?: continue
                out += s
            }
            out
        }
        is String -> if (x.isBlank()) emptyList() else listOf(x)
        else -> emptyList()
    }
}

private fun toPersonFilterRefList(x: Any?): List<PersonFilterRef> {
    return when (x) {
        is List<*> -> x.mapNotNull { toPersonFilterRefOrNull(it) }
        is JSONArray -> {
            val out = mutableListOf<PersonFilterRef>()
            for (i in 0 until x.length()) {
                val one = toPersonFilterRefOrNull(x.opt(i)) ?: continue
                out += one
            }
            out
        }
        else -> emptyList()
    }
}

private fun toLinkBookFilterRefList(x: Any?): List<LinkBookFilterRef> {
    return when (x) {
        is List<*> -> x.mapNotNull { toLinkBookFilterRefOrNull(it) }
        is JSONArray -> {
            val out = mutableListOf<LinkBookFilterRef>()
            for (i in 0 until x.length()) {
                val one = toLinkBookFilterRefOrNull(x.opt(i)) ?: continue
                out += one
            }
            out
        }
        else -> emptyList()
    }
}

private fun toLinkBookFilterRefOrNull(x: Any?): LinkBookFilterRef? {
    if (x is LinkBookFilterRef) return x
    val map = asMap(x) ?: return null
    val bookId = asLong(map["bookId"])
    val name = map["name"]?.toString().orEmpty()
    // An entry is kept if it has either a positive bookId or a non-blank name.
    if (bookId <= 0L && name.isBlank()) return null
    return LinkBookFilterRef(bookId = bookId, name = name)
}

private fun toPersonFilterRefOrNull(x: Any?): PersonFilterRef? {
    if (x is PersonFilterRef) return x
    val map = asMap(x) ?: return null
    val name = map["name"]?.toString().orEmpty()
    // Entries without a name are dropped. Only name and userId are read from the map.
    if (name.isBlank()) return null
    return PersonFilterRef(
        name = name,
        userId = asLong(map["userId"]),
    )
}

private fun toBrandFilterInfo(x: Any?): BrandFilterInfo? {
    if (x is BrandFilterInfo) return x
    val map = asMap(x) ?: return null
    return BrandFilterInfo(
        brand = map["brand"]?.toString().orEmpty(),
        carBrandId = map["carBrandId"]?.toString().orEmpty(),
        series = map["series"]?.toString().orEmpty(),
        carSeriesId = map["carSeriesId"]?.toString().orEmpty(),
    )
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)
        out[key] = when (value) {
            // JSON nulls become Kotlin null, so callers never see the JSONObject.NULL sentinel.
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return out
}

private fun JSONArray.toListValue(): List<Any?> {
    val out = mutableListOf<Any?>()
    for (i in 0 until length()) {
        val value = opt(i)
        out += when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return out
}

/**
 * Fractional numbers are truncated. A non-numeric string such as "12a" yields defaultValue.
 */
private fun asLong(x: Any?, defaultValue: Long = 0L): Long {
    return when (x) {
        is Number -> x.toLong()
        is String -> x.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
