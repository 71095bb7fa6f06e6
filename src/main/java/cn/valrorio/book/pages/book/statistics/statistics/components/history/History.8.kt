package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsLineItem
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray

private fun ComponentsStatStatisticsSummaryData.rightContentHeight(
    showMore: Boolean
): Dp {
    // showMore is checked first and overrides everything. With no heches the height stays 165.dp
    // even when list or list2 has rows.
    return when {
        showMore -> 520.dp
        heches.isEmpty() -> 165.dp
        list.isNotEmpty() || list2.isNotEmpty() -> 240.dp
        else -> 165.dp
    }
}

private fun HistoryQueryParams.rightNoDataText(): String {
    return when {
        // When both pay and payee persons are selected, the pay text wins.
        payPersons.isNotEmpty() -> "暂无付款项目"
        payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

private fun StatisticsAmountItem.resolvePersonAmountName(
    selectedList: List<PersonFilterRef>
): String {
    // A userId of 0 keeps the row's own name. Otherwise the name comes from the matching selected
    // filter, falling back to the row name.
    if (userId == 0L) return name
    return selectedList.firstOrNull { it.userId == userId }?.name ?: name
}

private fun ComponentsStatStatisticsSummaryData.allCostText(): String {
    // The sign is carried inside the string. Any "-" switches the label, and the value below
    // strips every "-" so only the magnitude is shown.
    return if (allCost.contains("-")) "总结余" else "总成本"
}

private fun ComponentsStatStatisticsSummaryData.allCostValue(): String {
    return allCost.replace("-", "")
}

private fun ComponentsStatStatisticsSummaryData.noHecheCostText(): String {
    return if (allCostHeche.contains("-")) "不含合车人结余" else "不含临时合车人总成本"
}

private fun ComponentsStatStatisticsSummaryData.noHecheCostValue(): String {
    return allCostHeche.replace("-", "")
}

private fun ComponentsStatStatisticsSummaryData.perCostText(): String {
    return if (stockPerPrice.contains("-")) "平均结余" else "平均成本"
}

private fun ComponentsStatStatisticsSummaryData.perCostValue(): String {
    return stockPerPrice.replace("-", "")
}

private fun List<Bill>.resolveCarType(): String {
    var truckCountByType = 0
    var privateCountByType = 0
    var motorcycleCountByType = 0
    // Any carType other than the two listed, including blank, counts toward private.
    forEach { bill ->
        when (bill.carType) {
            "卡车货车" -> truckCountByType++
            "摩托车" -> motorcycleCountByType++
            else -> privateCountByType++
        }
    }
    return when {
        // Ties go to the earlier branch. Truck needs strictly more than private and at least as
        // many as motorcycle, so truck 2, motorcycle 2, private 1 gives "卡车货车". An empty list, or
        // counts that are all equal, gives "私家车".
        truckCountByType > privateCountByType && truckCountByType >= motorcycleCountByType -> "卡车货车"
        motorcycleCountByType > privateCountByType &&
            motorcycleCountByType > truckCountByType -> "摩托车"
        else -> "私家车"
    }
}

private fun String.toDatePlaceholder(): String {
    return trim().takeIf { it.isNotBlank() }?.replace("-", "/") ?: "----/--/--"
}

private fun String.normalizeDateForPicker(): String {
    val trimmed = trim()
    // The "----/--/--" placeholder from toDatePlaceholder maps back to an empty string, so it
    // never reaches the parser.
    if (trimmed.isBlank() || trimmed.contains("----")) return ""
    val normalized = trimmed.replace("/", "-")
    // Parsing and re-formatting with the same pattern means the result is always yyyy-MM-dd or
    // empty. Unparseable input returns "" instead of throwing.
    return runCatching {
        LocalDate.parse(normalized, dateFormatter).format(dateFormatter)
    }.getOrDefault("")
}

private fun normalizePriceInput(value: String): String {
    // Commas are removed so grouped input such as "1,200元" becomes "1200".
    return value.trim()
        .replace(",", "")
        .removeSuffix("元")
}

private fun isValidPriceInput(value: String): Boolean {
    // Blank counts as valid so the field can be cleared. The pattern accepts an optional leading
    // minus, digits, and up to two decimals, so "12." passes but ".5" and "+3" do not.
    if (value.isBlank()) return true
    return Regex("""-?\d+(\.\d{0,2})?""").matches(value)
}

private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId
    )
}

private fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name
    )
}

private fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

private fun Map<String, Any?>.toHistorySummaryData(): ComponentsStatStatisticsSummaryData {
    return ComponentsStatStatisticsSummaryData(
        stockCars = get("stockCars").asString("0辆").ifBlank { "0辆" },
        allCost = get("allCost").asString("0元").ifBlank { "0元" },
        allCostHeche = get("allCostHeche").asString("0元").ifBlank { "0元" },
        payPersonCost = get("payPersonCost").asString("0元").ifBlank { "0元" },
        payPersonCosts = get("payPersonCosts").toStatisticsAmountItems(),
        payeePersonSale = get("payeePersonSale").asString("0元").ifBlank { "0元" },
        payeePersonSales = get("payeePersonSales").toStatisticsAmountItems(),
        paidCost = get("paidCost").asString("0元").ifBlank { "0元" },
        surplusCost = get("surplusCost").asString("0元").ifBlank { "0元" },
        allSale = get("allSale").asString(),
        paidSale = get("paidSale").asString(),
        paidServiceCharge = get("paidServiceCharge").asString(),
        surplusSale = get("surplusSale").asString(),
        stockPerPrice = get("stockPerPrice").asString("0元").ifBlank { "0元" },
        stockPerDay = get("stockPerDay").asString("0天").ifBlank { "0天" },
        stockShortestDay = get("stockShortestDay").asString("0天").ifBlank { "0天" },
        stockLongestDay = get("stockLongestDay").asString("0天").ifBlank { "0天" },
        list = get("list").toStatisticsLineItems(),
        list2 = get("list2").toStatisticsLineItems(),
        heches = get("heches").toStatisticsHecheItems()
    )
}

private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> {
    // Accepts a Kotlin List or a JSONArray. Entries that are neither typed items nor maps are
    // dropped, and any other type yields an empty list.
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsAmountItemOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
    // Already-typed items pass through unchanged.
    if (this is StatisticsAmountItem) return this
    val map = asMap() ?: return null
    return StatisticsAmountItem(
        userId = map["userId"].asLong(),
        name = map["name"].asString(),
        value = map["value"].asString()
    )
}

private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsLineItemOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsLineItemOrNull(): StatisticsLineItem? {
    if (this is StatisticsLineItem) return this
    val map = asMap() ?: return null
    return StatisticsLineItem(
        name = map["name"].asString(),
        value = map["value"].asString(),
        paid = map["paid"].asString(),
        refund = map["refund"].asString(),
        unpaid = map["unpaid"].asString(),
        serviceCharge = map["serviceCharge"].asString()
    )
}

private fun Any?.toStatisticsHecheItems(): List<StatisticsHecheItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsHecheItemOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsHecheItemOrNull(): StatisticsHecheItem? {
    if (this is StatisticsHecheItem) return this
    val map = asMap() ?: return null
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
        profit = map["profit"].asString()
    )
}

private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
