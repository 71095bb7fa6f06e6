package cn.valrorio.book.pages.home.components

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.utils.DateUtils
import org.json.JSONArray
import org.json.JSONObject

private const val DATE_TYPE_IN_DATE = "收车日期"

private const val DATE_TYPE_IN_USE_DATE = "上牌日期"

private val stockDateTypeOptions = listOf(DATE_TYPE_IN_DATE, DATE_TYPE_IN_USE_DATE)

private fun getSelectedText(
    item: StockSelectedItem,
    currentLoan: List<String>,
): String {
    val value = item.value
    val text =
        when {
            item.type == "收车人" || item.type == "合车人" ->
                toPersonFilterRefList(value).joinToString("、") { it.name }
            item.type == "总览关联账本" ->
                toLinkBookFilterRefList(value).joinToString("、") { it.name }
            item.type == "收支项目" ->
                // Drops the first two characters of each entry longer than two characters.
                asStringList(value).joinToString("、") {
                    if (it.length > 2) it.substring(2) else it
                }
            else ->
                when (value) {
                    is List<*> -> value.joinToString("、") { it?.toString().orEmpty().replace("只显示", "") }
                    else -> value?.toString().orEmpty().replace("只显示", "")
                }
        }
    // The loan names are appended only when the sales-type text is exactly "贷款" and currentLoan is
    // non-empty. Otherwise the text is returned unchanged.
    return if (item.type == "销售方式" && text == "贷款" && currentLoan.isNotEmpty()) {
        "$text ${currentLoan.joinToString("、")}"
    } else {
        text
    }
}

private fun resolveDateType(sourceDateType: String): String {
    val normalized = sourceDateType.trim()
    // A blank or unrecognised date type falls back to DATE_TYPE_IN_DATE, so the display dates come
    // from startDate and endDate.
    return stockDateTypeOptions.firstOrNull { it == normalized } ?: DATE_TYPE_IN_DATE
}

private fun getDisplayStartDate(params: StockFilterParams): String =
    if (resolveDateType(params.dateType) == DATE_TYPE_IN_USE_DATE) {
        params.startInuseDate
    } else {
        params.startDate
    }

private fun getDisplayEndDate(params: StockFilterParams): String =
    if (resolveDateType(params.dateType) == DATE_TYPE_IN_USE_DATE) {
        params.endInuseDate
    } else {
        params.endDate
    }

private fun resolveDateTextForPicker(
    sourceDateText: String,
    fallbackDateText: String,
): String {
    val normalized = sourceDateText.trim().replace("/", "-")
    if (normalized.isEmpty()) {
        return fallbackDateText
    }
    // After slashes become dashes, any text containing four dashes in a row counts as no date and
    // yields the fallback.
    if (normalized.contains("----")) {
        return fallbackDateText
    }
    return normalized
}

private fun isYearMonthDateType(dateType: String): Boolean = dateType == DATE_TYPE_IN_USE_DATE

private fun toYearMonthText(dateText: String): String {
    val normalized = dateText.trim().replace("/", "-")
    // Text shorter than seven characters is returned as is. Longer text keeps only its first
    // seven, so "yyyy-MM-dd" becomes "yyyy-MM".
    if (normalized.length < 7) {
        return normalized
    }
    return normalized.substring(0, 7)
}

private fun getComparableDateText(
    dateText: String,
    dateType: String,
): String {
    val normalized = dateText.trim().replace("/", "-")
    // Year-month types are padded with "-01", so "yyyy-MM" becomes "yyyy-MM-01" and compares like
    // a full date.
    return if (isYearMonthDateType(dateType)) "${toYearMonthText(normalized)}-01" else normalized
}

private fun buildRangeStartDateByType(
    baseDateText: String,
    dateType: String,
): String =
    if (isYearMonthDateType(dateType)) {
        // For year-month types the text is made a full date before getMonthSEDate, and the result
        // is cut back to year-month.
        DateUtils.getDateYearMonth(
            DateUtils
                .getMonthSEDate(
                    getComparableDateText(baseDateText, dateType),
                ).start,
        )
    } else {
        // This branch passes baseDateText untrimmed and with any slashes kept.
        DateUtils.getMonthSEDate(baseDateText).start
    }

private fun buildRangeEndDateByType(
    baseDateText: String,
    dateType: String,
): String =
    if (isYearMonthDateType(dateType)) {
        DateUtils.getDateYearMonth(
            DateUtils
                .getMonthSEDate(
                    getComparableDateText(baseDateText, dateType),
                ).end,
        )
    } else {
        DateUtils.getMonthSEDate(baseDateText).end
    }

private fun toMapValue(ref: PersonFilterRef): Map<String, Any?> {
    return mapOf(
        "name" to ref.name,
        "userId" to ref.userId,
        "portrait" to ref.portrait,
        "noMember" to ref.noMember,
        "remarks" to ref.remarks,
        "overview" to ref.overview,
    )
}

private fun toMapValue(ref: LinkBookFilterRef): Map<String, Any?> {
    return mapOf(
        "bookId" to ref.bookId,
        "name" to ref.name,
    )
}

private fun toMapValue(ref: BrandFilterInfo): Map<String, Any?> {
    return mapOf(
        "brand" to ref.brand,
        "carBrandId" to ref.carBrandId,
        "series" to ref.series,
        "carSeriesId" to ref.carSeriesId,
    )
}

private fun asMap(value: Any?): Map<String, Any?>? {
    if (value is Map<*, *>) {
        // Any Map is accepted as is. Its keys are not checked to be strings.
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any?>
    }
    if (value is JSONObject) {
        return value.toMap()
    }
    if (value is String) {
        // Text that is not a valid JSON object gives null instead of throwing.
        return runCatching { JSONObject(value).toMap() }.getOrNull()
    }
    return null
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> ->
            value.mapNotNull { item ->
                item?.toString()?.takeIf { it.isNotBlank() }
            }
        is JSONArray -> {
            (0 until value.length()).mapNotNull { index ->
                val item = value.opt(index)
                // Null and blank entries are dropped, so indices need not match the source array.
                item?.toString()?.takeIf { it.isNotBlank() }
            }
        }
        is String ->
            if (value.isBlank()) {
                emptyList()
            } else {
                // A single non-blank string becomes a one-element list.
                listOf(value)
            }
        else -> emptyList()
    }
}

private fun toPersonFilterRefList(value: Any?): List<PersonFilterRef> {
    return when (value) {
        is List<*> ->
            value.mapNotNull { item ->
                toPersonFilterRefOrNull(item)
            }
        is JSONArray -> {
            (0 until value.length()).mapNotNull { index ->
                toPersonFilterRefOrNull(value.opt(index))
            }
        }
        else -> emptyList()
    }
}

private fun toPersonFilterRefOrNull(value: Any?): PersonFilterRef? {
    if (value is PersonFilterRef) {
        return value
    }
    // Items that cannot be read as a map, or that have a blank name, are skipped. A missing or
    // non-numeric userId becomes 0.
    val map = asMap(value) ?: return null
    val name = map["name"]?.toString().orEmpty()
    if (name.isBlank()) {
        return null
    }
    // Only name and userId are read from a map. The other keys written by toMapValue are not
    // restored here.
    return PersonFilterRef(
        name = name,
        userId = asLong(map["userId"]),
    )
}

private fun toLinkBookFilterRefList(value: Any?): List<LinkBookFilterRef> {
    return when (value) {
        is List<*> ->
            value.mapNotNull { item ->
                toLinkBookFilterRefOrNull(item)
            }
        is JSONArray -> {
            (0 until value.length()).mapNotNull { index ->
                toLinkBookFilterRefOrNull(value.opt(index))
            }
        }
        else -> emptyList()
    }
}

private fun toLinkBookFilterRefOrNull(value: Any?): LinkBookFilterRef? {
    if (value is LinkBookFilterRef) {
        return value
    }
    val map = asMap(value) ?: return null
    val bookName = map["name"]?.toString().orEmpty()
    if (bookName.isBlank()) {
        return null
    }
    return LinkBookFilterRef(
        bookId = asLong(map["bookId"]),
        name = bookName,
    )
}

private fun toBrandFilterInfo(value: Any?): BrandFilterInfo? {
    if (value is BrandFilterInfo) {
        return value
    }
    val map = asMap(value) ?: return null
    // Missing brand fields become empty strings. Any readable map gives a non-null result, even an
    // empty one.
    return BrandFilterInfo(
        brand = map["brand"]?.toString().orEmpty(),
        carBrandId = map["carBrandId"]?.toString().orEmpty(),
        series = map["series"]?.toString().orEmpty(),
        carSeriesId = map["carSeriesId"]?.toString().orEmpty(),
    )
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] =
            when (val item = opt(key)) {
                // JSONObject.NULL becomes null, and nested objects and arrays are converted
                // recursively, so the result holds plain Kotlin values.
                JSONObject.NULL -> null
                is JSONObject -> item.toMap()
                is JSONArray -> item.toListValue()
                else -> item
            }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index ->
        when (val item = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMap()
            is JSONArray -> item.toListValue()
            else -> item
        }
    }

/**
 * Numbers are truncated, so 3.9 gives 3. A decimal string such as "12.5" fails toLongOrNull and
 * yields defaultValue.
 */
private fun asLong(
    value: Any?,
    defaultValue: Long = 0L,
): Long =
    when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
