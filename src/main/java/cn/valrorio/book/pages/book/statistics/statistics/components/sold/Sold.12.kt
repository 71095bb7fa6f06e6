package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsLineItem
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the first seven characters of the normalized text. Shorter text is returned as it is, not
 * padded.
 */
private fun String.toYearMonthText(): String {
  val normalized = normalizeDateTextForPicker(this, false)
  return normalized.takeIf { it.length >= 7 }?.substring(0, 7)
    ?: normalized
}

/**
 * Only trims the ends before dropping the trailing 元, so "1,234.50元" becomes "1234.50". Commas are
 * removed anywhere, which means they are treated as thousands separators and never as decimal
 * marks.
 */
private fun normalizePriceInput(value: String): String {
  return value.trim().replace(",", "").removeSuffix("元")
}

private fun isValidPriceInput(value: String): Boolean {
  // A blank field counts as valid so the input can be left empty.
  if (value.isBlank()) return true
  // The pattern allows an optional minus sign, whole digits and at most two decimals. "12." and
  // "-3.5" match, while ".5" and "1,000" do not, so normalize the text first.
  return value.matches(Regex("""-?\d+(\.\d{0,2})?"""))
}

/**
 * A missing or blank field falls back to zero with its unit. remainEarnings and paidServiceCharge
 * fall back to "" instead.
 */
private fun Map<String, Any?>.toSummaryData(): SoldComponentsStatStatisticsSummaryData {
  return SoldComponentsStatStatisticsSummaryData(
    saleCars = this["saleCars"].asString("0辆").ifBlank { "0辆" },
    earnings = this["earnings"].asString("0元").ifBlank { "0元" },
    remainEarnings = this["remainEarnings"].asString(),
    myProfitPer = this["myProfitPer"].asString("0%").ifBlank { "0%" },
    myProfit = this["myProfit"].asString("0元").ifBlank { "0元" },
    stockPerDay = this["stockPerDay"].asString("0天").ifBlank { "0天" },
    perEarnings = this["perEarnings"].asString("0元").ifBlank { "0元" },
    perCost = this["perCost"].asString("0元").ifBlank { "0元" },
    salePerPrice = this["salePerPrice"].asString("0元").ifBlank { "0元" },
    allCostHeche = this["allCostHeche"].asString("0元").ifBlank { "0元" },
    payPersonCost = this["payPersonCost"].asString("0元").ifBlank { "0元" },
    payPersonCosts = this["payPersonCosts"].toStatisticsAmountItems(),
    payeePersonSale = this["payeePersonSale"].asString("0元").ifBlank { "0元" },
    payeePersonSales = this["payeePersonSales"].toStatisticsAmountItems(),
    paidCost = this["paidCost"].asString("0元").ifBlank { "0元" },
    surplusCost = this["surplusCost"].asString("0元").ifBlank { "0元" },
    paidSale = this["paidSale"].asString("0元").ifBlank { "0元" },
    paidServiceCharge = this["paidServiceCharge"].asString(),
    surplusSale = this["surplusSale"].asString("0元").ifBlank { "0元" },
    allSale = this["allSale"].asString("0元").ifBlank { "0元" },
    allCost = this["allCost"].asString("0元").ifBlank { "0元" },
    list = this["list"].toStatisticsLineItems(),
    list2 = this["list2"].toStatisticsLineItems(),
    heches = this["heches"].toStatisticsHecheItems()
  )
}

/**
 * Only a List or JSONArray is read, and anything else, including null, gives an empty list.
 * Entries that are neither an item nor map-like are dropped.
 */
private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> {
  return when (this) {
    is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsAmountItemOrNull() }
    else -> emptyList()
  }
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

private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> {
  return when (this) {
    is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsLineItemOrNull() }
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
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsHecheItemOrNull() }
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

// Accepts a map, a JSON object or a JSON object text; anything else yields null.
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
  // The Map cast does not check key types. Text that fails to parse as a JSON object yields null
  // and never throws.
  return when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
  }
}

/**
 * Only null gets the default, so an empty string comes back empty. Callers add ifBlank when they
 * need a fallback. Non-string values use toString, so a number arrives without a unit such as 元.
 */
private fun Any?.asString(defaultValue: String = ""): String {
  return when (this) {
    is String -> this
    null -> defaultValue
    else -> toString()
  }
}

/**
 * Numbers are truncated toward zero, so 12.9 becomes 12. A string must be an integer: "12.5" and
 * "" both give the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
  return when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    else -> defaultValue
  }
}

/**
 * Numbers go through toInt first, so 0.5 counts as false. Strings are trimmed and compared
 * ignoring case, and any other text gives the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  return when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
      "1", "true" -> true
      "0", "false" -> false
      else -> defaultValue
    }
    else -> defaultValue
  }
}

/**
 * Null and blank entries are dropped, and a single non-blank string becomes a one-element list.
 */
private fun Any?.asStringList(): List<String> {
  return when (this) {
    is List<*> -> mapNotNull { it?.toString()?.takeIf { item -> item.isNotBlank() } }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index)?.toString()?.takeIf { item -> item.isNotBlank() } }
    is String -> if (isBlank()) emptyList() else listOf(this)
    else -> emptyList()
  }
}

private fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
  return when (this) {
    is List<*> -> mapNotNull { it.toPersonFilterRefOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toPersonFilterRefOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
  if (this is PersonFilterRef) return this
  val map = asMap() ?: return null
  val name = map["name"].asString()
  // An entry with a blank name is dropped, while a missing userId becomes 0.
  if (name.isBlank()) return null
  return PersonFilterRef(
    name = name,
    userId = map["userId"].asLong()
  )
}

private fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
  return when (this) {
    is List<*> -> mapNotNull { it.toLinkBookFilterRefOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toLinkBookFilterRefOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
  if (this is LinkBookFilterRef) return this
  val map = asMap() ?: return null
  val name = map["name"].asString()
  // An entry with a blank name is dropped, while a missing bookId becomes 0.
  if (name.isBlank()) return null
  return LinkBookFilterRef(
    bookId = map["bookId"].asLong(),
    name = name
  )
}

/**
 * These keys match the ones read by toPersonFilterRefOrNull, so a converted ref reads back
 * unchanged.
 */
private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
  return mapOf(
    "name" to name,
    "userId" to userId
  )
}

/**
 * These keys match the ones read by toLinkBookFilterRefOrNull, so the conversion round-trips.
 */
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
