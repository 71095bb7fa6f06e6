package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.ui.unit.Dp
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsLineItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import java.time.YearMonth
import org.json.JSONArray

private fun StockComponentsStatStatisticsSummaryData.perCostText(): String {
    // A minus anywhere in the price switches the label. The value is then shown without its sign.
    return if (stockPerPrice.contains("-")) "平均结余" else "平均成本"
}

private fun StockComponentsStatStatisticsSummaryData.perCostValue(): String {
    return stockPerPrice.removeMinusPrefix()
}

private fun StockComponentsStatStatisticsSummaryData.leftContentHeight(showMore: Boolean): Dp {
    return when {
        showMore -> Dp(520f)
        heches.isEmpty() -> Dp(165f)
        else -> Dp(240f)
    }
}

private fun StockComponentsStatStatisticsSummaryData.rightContentHeight(showMore: Boolean): Dp {
    return when {
        showMore -> Dp(520f)
        heches.isEmpty() -> Dp(165f)
        // An empty heches list is checked before the lists, so it alone gives the short height.
        list.isEmpty() && list2.isEmpty() -> Dp(165f)
        else -> Dp(240f)
    }
}

private fun StockStatQueryParams.rightNoDataText(): String {
    return when {
        // When both are set, pay persons take precedence.
        payPersons.isNotEmpty() -> "暂无付款项目"
        payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

private fun StatisticsAmountItem.resolvePersonAmountName(selectedList: List<PersonFilterRef>): String {
    // A userId of 0 keeps the returned name. Otherwise the first matching selected person's name
    // replaces it.
    if (userId == 0L) {
        return name
    }
    return selectedList.firstOrNull { it.userId == userId }?.name ?: name
}

// Picks the car type that occurs most often among the bills; any other type counts as a private car.
private fun List<Bill>.resolveCarType(): String {
    var privateCount = 0
    var trunkCount = 0
    var motoCount = 0
    forEach { bill ->
        when (bill.carType) {
            "卡车货车" -> trunkCount += 1
            "摩托车" -> motoCount += 1
            else -> privateCount += 1
        }
    }
    // Ties never go to a minority type: private wins any tie with the top type, and truck beats
    // motorcycle on a tie. Two trucks, two motorcycles and one private car give truck. An empty
    // list leaves all counts at zero and gives private.
    return when {
        trunkCount > privateCount && trunkCount >= motoCount -> "卡车货车"
        motoCount > privateCount && motoCount > trunkCount -> "摩托车"
        else -> "私家车"
    }
}

private fun resolveDateTextForPicker(
    sourceDateText: String,
    isEndDate: Boolean,
    fallbackDateText: String,
): String {
    return normalizeDateTextForPicker(sourceDateText, isEndDate).ifBlank { fallbackDateText }
}

private fun normalizeDateTextForPicker(
    sourceDateText: String,
    isEndDate: Boolean,
): String {
    val normalized = sourceDateText.trim()
    // Text containing "----" is the empty placeholder produced below, so it counts as no date.
    if (normalized.isBlank() || normalized.contains("----")) {
        return ""
    }
    val parts = normalized.replace("/", "-").split("-")
    if (parts.size < 2) {
        return ""
    }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    // The month is clamped to 1..12 and the day to the month's real length, so out-of-range input
    // is pulled in rather than rejected.
    val month = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(1, 12) ?: return ""
    val maxDay = YearMonth.of(year, month).lengthOfMonth()
    // With no day part, an end date takes the last day of the month and a start date takes the
    // 1st. February in a leap year gives day 29 for an end date.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, maxDay)
        ?: if (isEndDate) maxDay else 1
    return String.format("%04d-%02d-%02d", year, month, day)
}

private fun String.toDatePlaceholder(): String {
    val value = trim()
    return if (value.isBlank() || value.contains("----")) "----/--/--" else value.replace("-", "/")
}

private fun String.toYearMonthPlaceholder(): String {
    val value = trim()
    return if (value.isBlank() || value.contains("----")) "----/--" else value.replace("-", "/")
}

private fun String.toYearMonthText(): String {
    val normalized = normalizeDateTextForPicker(this, false)
    // Keeps the "yyyy-MM" prefix of the normalized date. Unparsable text stays empty.
    return normalized.takeIf { it.length >= 7 }?.substring(0, 7) ?: normalized
}

// Removes every minus sign, not only a leading one.
private fun String.removeMinusPrefix(): String = replace("-", "")

private fun String.dropItemPrefix(): String {
    val normalized = trim()
    // Strips a one-character tag followed by '-', so "A-name" becomes "name". Length must exceed
    // 2, so "A-" is kept as is.
    return if (normalized.length > 2 && normalized[1] == '-') normalized.substring(2) else normalized
}

private fun normalizePriceInput(value: String): String {
    // Drops thousands separators and a trailing 元 so the result can be checked by
    // isValidPriceInput.
    return value.trim().replace(",", "").removeSuffix("元")
}

private fun isValidPriceInput(value: String): Boolean {
    if (value.isBlank()) {
        return true
    }
    // Blank input is accepted. An optional minus sign, digits and at most two decimals are
    // allowed, and "12." also matches.
    return Regex("-?\\d+(\\.\\d{0,2})?").matches(value)
}

private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId,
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

private fun Map<String, *>.toSummaryData(): StockComponentsStatStatisticsSummaryData {
    return StockComponentsStatStatisticsSummaryData(
        stockCars = this["stockCars"].asString("0辆").ifBlank { "0辆" },
        allCost = this["allCost"].asString("0元").ifBlank { "0元" },
        allCostHeche = this["allCostHeche"].asString("0元").ifBlank { "0元" },
        payPersonCost = this["payPersonCost"].asString("0元").ifBlank { "0元" },
        payPersonCosts = this["payPersonCosts"].toStatisticsAmountItems(),
        payeePersonSale = this["payeePersonSale"].asString("0元").ifBlank { "0元" },
        payeePersonSales = this["payeePersonSales"].toStatisticsAmountItems(),
        paidCost = this["paidCost"].asString("0元").ifBlank { "0元" },
        surplusCost = this["surplusCost"].asString("0元").ifBlank { "0元" },
        allSale = this["allSale"].asString(),
        paidSale = this["paidSale"].asString(),
        paidServiceCharge = this["paidServiceCharge"].asString(),
        surplusSale = this["surplusSale"].asString(),
        stockPerPrice = this["stockPerPrice"].asString("0元").ifBlank { "0元" },
        stockPerDay = this["stockPerDay"].asString("0天").ifBlank { "0天" },
        stockShortestDay = this["stockShortestDay"].asString("0天").ifBlank { "0天" },
        stockLongestDay = this["stockLongestDay"].asString("0天").ifBlank { "0天" },
        list = this["list"].toStatisticsLineItems(),
        list2 = this["list2"].toStatisticsLineItems(),
        heches = this["heches"].toStatisticsHecheItems(),
    )
}

/**
 * Accepts a List or a JSONArray and drops entries that cannot be read. Any other value gives an
 * empty list.
 */
private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsAmountItemOrNull() }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
    // Items that are already typed pass through unchanged.
    if (this is StatisticsAmountItem) {
        return this
    }
    val map = asMap() ?: return null
    return StatisticsAmountItem(
        userId = map["userId"].asLong(),
        name = map["name"].asString(),
        value = map["value"].asString(),
    )
}

private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsLineItemOrNull() }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsLineItemOrNull(): StatisticsLineItem? {
    if (this is StatisticsLineItem) {
        return this
    }
    val map = asMap() ?: return null
    return StatisticsLineItem(
        name = map["name"].asString(),
        value = map["value"].asString(),
        paid = map["paid"].asString(),
        refund = map["refund"].asString(),
        unpaid = map["unpaid"].asString(),
        serviceCharge = map["serviceCharge"].asString(),
    )
}

private fun Any?.toStatisticsHecheItems(): List<StatisticsHecheItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsHecheItemOrNull() }
        else -> emptyList()
    }
}
