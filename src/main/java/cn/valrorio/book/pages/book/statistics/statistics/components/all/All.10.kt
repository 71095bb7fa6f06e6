package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsLineItem
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import java.time.YearMonth
import org.json.JSONArray

/**
 * Order matters: showMore overrides the empty-data heights.
 */
private fun StatStatisticsSummaryData.rightContentHeight(showMore: Boolean): Dp =
    when {
        showMore -> 520.dp
        heches.isEmpty() -> 230.dp
        list.isEmpty() && list2.isEmpty() -> 230.dp
        else -> 280.dp
    }

private fun AllQueryParams.rightNoDataText(): String =
    when {
        // Payer filters take precedence when both payer and payee filters are set.
        payPersons.isNotEmpty() -> "暂无付款项目"
        payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }

private fun StatisticsAmountItem.resolvePersonAmountName(
    selectedList: List<PersonFilterRef>
): String {
    // A userId of 0 skips the lookup and keeps the server name.
    if (userId == 0L) return name
    return selectedList.find { it.userId == userId }?.name ?: name
}

/**
 * Counts each bill by carType, and any other value counts as 私家车. A truck must beat 私家车 strictly
 * but wins a tie with 摩托车. 摩托车 must beat both strictly. So 2 trucks, 2 motorcycles and 1 other
 * gives 卡车货车, and an empty list gives 私家车.
 */
private fun List<Bill>.resolveCarType(): String {
    var card = 0
    var personal = 0
    var lalu = 0
    forEach {
        when (it.carType) {
            "卡车货车" -> card += 1
            "摩托车" -> lalu += 1
            else -> personal += 1
        }
    }
    return when {
        card > personal && card >= lalu -> "卡车货车"
        lalu > personal && lalu > card -> "摩托车"
        else -> "私家车"
    }
}

private fun resolveDateTextForPicker(
    sourceDateText: String,
    isEndDate: Boolean,
    fallbackDateText: String
): String {
    // Falls back when the text has no parsable year and month.
    val resolved = normalizeDateTextForPicker(sourceDateText, isEndDate)
    return if (resolved.isNotBlank()) resolved else fallbackDateText
}

// Missing day means the first of the month, or the last one for an end date.
private fun normalizeDateTextForPicker(sourceDateText: String, isEndDate: Boolean): String {
    val normalized = sourceDateText.trim()
    if (normalized.isBlank() || normalized.contains("----")) return ""
    val parts = normalized.replace("/", "-").split("-")
    if (parts.size < 2) return ""
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val month = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(1, 12) ?: return ""
    val maxDay = YearMonth.of(year, month).lengthOfMonth()
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, maxDay)
        ?: if (isEndDate) maxDay else 1
    return "%04d-%02d-%02d".format(year, month, day)
}

/**
 * A blank value becomes the "----/--/--" placeholder, which normalizeDateTextForPicker treats as
 * no date.
 */
private fun String.toDatePlaceholder(): String =
    trim().ifBlank { null }?.replace("-", "/") ?: "----/--/--"

/**
 * Trims before removing the suffix, so "1,200元" gives "1200", but "12 元" keeps its inner space.
 */
private fun normalizePriceInput(value: String): String = value.trim().replace(",", "")
    .removeSuffix("元")

private fun isValidPriceInput(value: String): Boolean {
    // Blank counts as valid so the field can be cleared. Otherwise up to two decimals are allowed,
    // and a bare "12." also passes.
    if (value.isBlank()) return true
    return value.matches(Regex("-?\\d+(\\.\\d{0,2})?"))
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

/**
 * ifBlank also covers present-but-empty values, which the asString default does not.
 * payedServiceCharge has no fallback.
 */
private fun Map<String, Any?>.toSummaryData(): StatStatisticsSummaryData = StatStatisticsSummaryData(
    allEarnings = this["allEarnings"].asString("0元").ifBlank { "0元" },
    allPay = this["payPersonCost"].asString("0元").ifBlank { "0元" },
    allPayItems = this["payPersonCosts"].toStatisticsAmountItems(),
    allReceipts = this["payeePersonSale"].asString("0元").ifBlank { "0元" },
    allReceiptItems = this["payeePersonSales"].toStatisticsAmountItems(),
    payedCost = this["paidCost"].asString("0元").ifBlank { "0元" },
    noPayCost = this["surplusCost"].asString("0元").ifBlank { "0元" },
    payedSale = this["paidSale"].asString("0元").ifBlank { "0元" },
    payedServiceCharge = this["paidServiceCharge"].asString(),
    noReceiptSale = this["surplusSale"].asString("0元").ifBlank { "0元" },
    allCars = this["allCars"].asString("0辆").ifBlank { "0辆" },
    allSales = this["allSale"].asString("0元").ifBlank { "0元" },
    allCosts = this["allCost"].asString("0元").ifBlank { "0元" },
    biggerStockCars = this["biggerStockCars"].asString("0辆").ifBlank { "0辆" },
    biggerStockCost = this["biggerStockCost"].asString("0元").ifBlank { "0元" },
    allDebtRate = this["stockRate"].asString("0%/月").ifBlank { "0%/月" },
    allProfitRate = this["moneyRate"].asString("0%/月").ifBlank { "0%/月" },
    list = this["list"].toStatisticsLineItems(),
    list2 = this["list2"].toStatisticsLineItems(),
    heches = this["heches"].toStatisticsHecheItems()
)

/**
 * Accepts a Kotlin List or a JSONArray, and anything else yields an empty list. Entries that are
 * neither already typed nor maps are dropped.
 */
private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> = when (this) {
    is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsAmountItemOrNull() }
    else -> emptyList()
}

private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
    if (this is StatisticsAmountItem) return this
    val map = asMap() ?: return null
    return StatisticsAmountItem(
        userId = map["userId"].asLong(),
        name = map["name"].asString(),
        value = map["value"].asString()
    )
}

private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> = when (this) {
    is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsLineItemOrNull() }
    else -> emptyList()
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

private fun Any?.toStatisticsHecheItems(): List<StatisticsHecheItem> = when (this) {
    is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsHecheItemOrNull() }
    else -> emptyList()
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
