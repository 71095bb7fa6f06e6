package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject

// Converts loosely typed values (maps, JSON arrays and objects, strings) into typed models and
// lists, and holds the small state setters and getters used by the stock panel.
private fun Any?.toStatisticsHecheItemOrNull(): StatisticsHecheItem? {
    // A value that is already typed is returned as is. For a map, any missing key falls back to
    // "", 0 or false.
    if (this is StatisticsHecheItem) return this
    val map = this.asMap() ?: return null
    return StatisticsHecheItem(
        portrait = map["portrait"].asString(),
        nickname = map["nickname"].asString(),
        userId = map["userId"].asLong(),
        count = map["count"].asString(),
        stockPerDay = map["stockPerDay"].asString(),
        allMoney = map["allMoney"].asString(),
        showAllProfit = map["showAllProfit"].asBoolean(),
        allProfitName = map["allProfitName"].asString(),
        allProfit = map["allProfit"].asString(),
        showProfit = map["showProfit"].asBoolean(),
        profitName = map["profitName"].asString(),
        profit = map["profit"].asString(),
    )
}

private fun Any?.asMap(): Map<String, Any?>? {
    // A String is parsed as a JSON object, and text that does not parse yields null instead of
    // throwing. Any other type also yields null.
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> this.toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        // Non-string values keep their own text form, so a Double 3.0 becomes "3.0" and not "3".
        null -> defaultValue
        else -> this.toString()
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // Fractional numbers are truncated, so 12.9 gives 12. A string must be a whole number: "12.5"
    // fails to parse and gives the default.
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            // Surrounding spaces and letter case are ignored, so " TRUE " is true. Any other text,
            // such as "yes", gives the default.
            when (this.trim().lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                else -> defaultValue
            }
        }
        else -> defaultValue
    }
}

/**
 * Null and blank entries are dropped. A single non-blank string becomes a one-element list.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> this.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until this@asStringList.length()) {
                val value = this@asStringList.opt(index)
                value
                    ?.toString()
                    ?.takeIf { it.isNotBlank() }
                    ?.let(::add)
            }
        }
        is String -> if (this.isBlank()) emptyList() else listOf(this)
        else -> emptyList()
    }
}

private fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
    return when (this) {
        is List<*> -> mapNotNull { it.toPersonFilterRefOrNull() }
        is JSONArray -> buildList {
            for (index in 0 until this@toPersonFilterRefList.length()) {
                this@toPersonFilterRefList.opt(index)
                    .toPersonFilterRefOrNull()
                    ?.let(::add)
            }
        }
        else -> emptyList()
    }
}

private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
    if (this is PersonFilterRef) return this
    val map = this.asMap() ?: return null
    val name = map["name"].asString()
    // A reference without a name is skipped entirely, while a missing userId still produces an
    // entry with 0.
    if (name.isBlank()) return null
    return PersonFilterRef(
        name = name,
        userId = map["userId"].asLong(),
    )
}

private fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
    return when (this) {
        is List<*> -> mapNotNull { it.toLinkBookFilterRefOrNull() }
        is JSONArray -> buildList {
            for (index in 0 until this@toLinkBookFilterRefList.length()) {
                this@toLinkBookFilterRefList.opt(index)
                    .toLinkBookFilterRefOrNull()
                    ?.let(::add)
            }
        }
        else -> emptyList()
    }
}

private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
    if (this is LinkBookFilterRef) return this
    val map = this.asMap() ?: return null
    val name = map["name"].asString()
    // As with person references, a blank name drops the entry, and a missing bookId becomes 0.
    if (name.isBlank()) return null
    return LinkBookFilterRef(
        bookId = map["bookId"].asLong(),
        name = name,
    )
}

private fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    if (this is BrandFilterInfo) return this
    // Unlike the filter references, there is no required field here, so every field may come back
    // empty.
    val map = this.asMap() ?: return null
    return BrandFilterInfo(
        brand = map["brand"].asString(),
        carBrandId = map["carBrandId"].asString(),
        series = map["series"].asString(),
        carSeriesId = map["carSeriesId"].asString(),
    )
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Nested objects and arrays are converted recursively, so every level ends up as plain
        // maps and lists that the Map and List branches elsewhere can read.
        result[key] = when (val value = opt(key)) {
            // JSONObject.NULL becomes Kotlin null so that asString falls back to its default
            // instead of returning the text "null".
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList(this.length()) {
        for (index in 0 until this@toListValue.length()) {
            add(
                when (val value = opt(index)) {
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMapValue()
                    is JSONArray -> value.toListValue()
                    else -> value
                },
            )
        }
    }
}

/**
 * This reads the State each time it is called, so callers get the most recently stored callback.
 */
private fun currentOnOpenDetail(onOpenDetail: State<((String, Map<String, Any?>) -> Unit)>): (String, Map<String, Any?>) -> Unit = onOpenDetail.value

private fun isShowResourcePicker(showResourcePicker: State<Boolean>): Boolean = showResourcePicker.value

private fun setStockList(stockList: MutableState<List<Bill>>, value: List<Bill>) {
    stockList.value = value
}

private fun setStatSummary(statSummary: MutableState<StockComponentsStatStatisticsSummaryData?>, value: StockComponentsStatStatisticsSummaryData?) {
    statSummary.value = value
}

private fun setEditCondition(editCondition: MutableState<StockStatCondition?>, value: StockStatCondition?) {
    editCondition.value = value
}

private fun setEditOrderParams(editOrderParams: MutableState<StockStatQueryParams?>, value: StockStatQueryParams?) {
    editOrderParams.value = value
}

fun setScopeScrollIndex(scopeScrollIndex: MutableState<String?>, value: String?) {
    scopeScrollIndex.value = value
}

private fun setScopeScrollOffset(scopeScrollOffset: MutableIntState, value: Int) {
    scopeScrollOffset.intValue = value
}

private fun setReportDetailBackScopeScrollIndex(reportDetailBackScopeScrollIndex: MutableState<String?>, value: String?) {
    reportDetailBackScopeScrollIndex.value = value
}

private fun setReportDetailBackPendingScopeScrollIndex(reportDetailBackPendingScopeScrollIndex: MutableState<String?>, value: String?) {
    reportDetailBackPendingScopeScrollIndex.value = value
}

private fun setReportDetailBackPendingScrollKey(reportDetailBackPendingScrollKey: MutableState<String?>, value: String?) {
    reportDetailBackPendingScrollKey.value = value
}

private fun setReportDetailBackPendingScrollOffset(reportDetailBackPendingScrollOffset: MutableIntState, value: Int) {
    reportDetailBackPendingScrollOffset.intValue = value
}

private fun isConfirmingDelete(confirmingDelete: State<Boolean>): Boolean = confirmingDelete.value
