package cn.valrorio.discover.pages.discover.wholesale.wholesale

import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap

public data class WholesaleDisplacementRange(
  public val start: Double = 0.0,
  public val end: Double = 8.0,
)

public data class WholesaleHomeData(
  public val categories: List<WholesaleCategoryItem> = emptyList(),
  public val banners: List<WholesaleBannerItem> = emptyList(),
  public val richTexts: List<String> = emptyList(),
  public val recommendBrands: List<WholesaleBrandItem> = emptyList(),
  public val brands: List<WholesaleBrandItem> = emptyList(),
  public val priceRates: List<String> = emptyList(),
  public val environmentalStandards: List<String> = emptyList(),
)

public data class WholesaleCategoryItem(
  public val title: String = "",
  public val imageUrl: String = "",
  public val brands: List<WholesaleBrandItem> = emptyList(),
)

public data class WholesaleBannerItem(
  public val url: String = "",
  public val targetUrl: String = "",
  public val id: String = "",
  public val adType: String = "",
)

public data class WholesaleBrandItem(
  public val id: Long = 0L,
  public val name: String = "",
  public val frontPic: String = "",
) {
  /**
   * An id of 0 counts as no id and yields an empty string.
   */
  public fun idString(): String = if (id == 0L) "" else id.toString()

  public fun displayName(): String = name
}

public data class WholesaleBrandDialogResult(
  public val selected: List<WholesaleBrandItem> = emptyList(),
)

public data class WholesaleCondition(
  public val priceRate: List<String> = listOf(
    "0-5", "5-10", "10-15", "15-20", "20-30", "30-50", "50-100", "100万以上"
  ),
  public val environmentalStandards: List<String> = emptyList(),
  public val is_last_page: Boolean = false,
  public val total_pages: Int = 0,
)

public data class WholesaleParam(
  public val location: String = "全部",
  public val brand: List<WholesaleBrandItem> = emptyList(),
  public val cartype: List<String> = emptyList(),
  public val priceRate: String = "不限",
  public val gearbox: String = "全部",
  public val outColor: List<String> = emptyList(),
  public val innerColor: List<String> = emptyList(),
  public val carAge: String = "全部",
  public val environmentalStandard: List<String> = emptyList(),
  public val vehicleMileage: String = "不限",
  public val driveMode: List<String> = emptyList(),
  public val zuowei: List<String> = emptyList(),
  public val displacement: String = "不限",
  public val fuel: List<String> = emptyList(),
  public val markets: List<String> = emptyList(),
  public val carport: String = "全部",
  public val sort: String = "最新上架",
  public val newsTime: String = "",
  public val order: String = "",
  public val keyword: String = "",
  public val page: Int = 1,
) {
  public fun backendParams(): Map<String, Any?> = mapOf(
    "brand" to brand.map(WholesaleBrandItem::idString).filter(String::isNotBlank),
    "brands" to brand.map(WholesaleBrandItem::idString).filter(String::isNotBlank),
    "cartype" to cartype,
    "priceRate" to priceRate,
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "vehicleMileage" to vehicleMileage,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "displacement" to displacement,
    "fuel" to fuel,
    "markets" to markets,
    "carport" to carport,
    "sort" to sort,
    "newsTime" to newsTime,
    "order" to order,
    "keyword" to keyword,
    "page" to page,
    "limit" to 10,
  )
}

public data class WholesaleFilterResult(
  public val location: String = "全部",
  public val brand: List<WholesaleBrandItem> = emptyList(),
  public val cartype: List<String> = emptyList(),
  public val priceRate: String = "不限",
  public val gearbox: String = "全部",
  public val outColor: List<String> = emptyList(),
  public val innerColor: List<String> = emptyList(),
  public val carAge: String = "全部",
  public val environmentalStandard: List<String> = emptyList(),
  public val vehicleMileage: String = "不限",
  public val driveMode: List<String> = emptyList(),
  public val zuowei: List<String> = emptyList(),
  public val displacement: String = "不限",
  public val fuel: List<String> = emptyList(),
  public val markets: List<String> = emptyList(),
  public val carport: String = "全部",
  public val sort: String = "最新上架",
)

public data class WholesaleSelectedItem(
  public val title: String,
  public val value: String,
)

public data class WholesaleListBottomSheetResult(
  public val selected: List<String> = emptyList(),
)

public data class WholesaleTab(
  public val title: String,
  public val value: String,
  public val active: Boolean = false,
)

public data class WholesaleCarCardModel(
  public val id: String = "",
  public val title: String = "",
  public val tags: List<String> = emptyList(),
  public val image: String = "",
  public val guidePrice: String = "",
  public val wholesalePrice: String = "",
)

public data class WholesaleDiscountModel(
  public val items: List<WholesaleDiscountItem> = emptyList(),
  public val disableAvailableLimit: Boolean = false,
  public val disableAllLimit: Boolean = false,
)

public data class WholesaleDiscountItem(
  public val name: String? = null,
  public val amount: String? = null,
  public val isAll: Boolean? = null,
  public val isAvailable: Boolean? = null,
  public val categoryId: String? = null,
  public val description: String? = null,
  public val validUntil: String? = null,
)

public data class WholesaleDiscountTicketModel(
  public val items: List<WholesaleDiscountTicketItem> = emptyList(),
  public val disableAvailableLimit: Boolean = false,
  public val disableAllLimit: Boolean = false,
)

public data class WholesaleDiscountTicketItem(
  public val name: String? = null,
  public val id: String? = null,
  public val amount: String? = null,
  public val isAll: Boolean? = null,
  public val isAvailable: Boolean? = null,
  public val categoryId: String? = null,
  public val description: String? = null,
  public val validUntil: String? = null,
  public val useTimeDesc: String? = null,
  public val usableNum: Int? = null,
)

/**
 * T1 wraps a ticket item and T2 a plain discount item, so one list can hold both kinds.
 */
public sealed class WholesaleDiscountGroupItem {
  public data class T1(
    public val value: WholesaleDiscountTicketItem,
  ) : WholesaleDiscountGroupItem()

  public data class T2(
    public val value: WholesaleDiscountItem,
  ) : WholesaleDiscountGroupItem()
}

public data class WholesaleDetailMode(
  public val _mode: String = "",
  public val categoryId: String = "",
  public val routeKeys: List<String> = emptyList(),
)

/**
 * Any one of these keys marks a map as a filter result. "brands" is included so a map holding only
 * a brand list still qualifies.
 */
private val FILTER_RESULT_KEYS: Set<String> = setOf(
  "location",
  "brand",
  "brands",
  "cartype",
  "priceRate",
  "gearbox",
  "outColor",
  "innerColor",
  "carAge",
  "environmentalStandard",
  "vehicleMileage",
  "driveMode",
  "zuowei",
  "displacement",
  "fuel",
  "markets",
  "carport",
  "sort",
)

private fun Map<String, Any?>.toWholesaleCondition(): WholesaleCondition {
  return WholesaleCondition(
    priceRate = this["priceRate"].routeStringList().ifEmpty { WholesaleCondition().priceRate },
    environmentalStandards = this["environmentalStandard"].routeStringList(),
    is_last_page = this["isLastPage"].asBoolean(),
    total_pages = this["totalPages"].asLong().toInt().coerceAtLeast(0),
  )
}

private fun WholesaleParam.selectedItems(): List<WholesaleSelectedItem> {
  return buildList {
    // List order is the order the selected chips appear in. Each title must match a branch in
    // removeSelected, or removing that chip does nothing.
    if (carport != "全部" && carport.isNotBlank()) add(WholesaleSelectedItem("全部车辆", carport))
    if (markets.isNotEmpty()) add(WholesaleSelectedItem("市场", markets.joinToString(" ")))
    if (sort != "最新上架" && sort.isNotBlank()) add(WholesaleSelectedItem("排序", sort))
    if (brand.isNotEmpty()) add(WholesaleSelectedItem("车型", brand.joinToString(" ") { it.displayName() }))
    if (priceRate != "不限" && priceRate.isNotBlank()) add(WholesaleSelectedItem("价格", priceRate))
    if (environmentalStandard.isNotEmpty()) add(WholesaleSelectedItem("排放标准", environmentalStandard.joinToString(" ")))
    if (carAge != "全部" && carAge.isNotBlank()) add(WholesaleSelectedItem("车龄", carAge))
    if (cartype.isNotEmpty()) add(WholesaleSelectedItem("类型", cartype.joinToString(" ")))
    if (vehicleMileage != "不限" && vehicleMileage.isNotBlank()) add(WholesaleSelectedItem("公里数", vehicleMileage))
    if (displacement != "不限" && displacement.isNotBlank()) add(WholesaleSelectedItem("排量", displacement))
    // "不限" is also treated as unset here, because gearbox values from filter results may carry
    // either default.
    if (gearbox != "全部" && gearbox != "不限" && gearbox.isNotBlank()) add(WholesaleSelectedItem("变速箱", gearbox))
    if (fuel.isNotEmpty()) add(WholesaleSelectedItem("燃料类型", fuel.joinToString(" ")))
    if (zuowei.isNotEmpty()) add(WholesaleSelectedItem("座位数", zuowei.joinToString(" ")))
    if (driveMode.isNotEmpty()) add(WholesaleSelectedItem("驱动方式", driveMode.joinToString(" ")))
    if (outColor.isNotEmpty()) add(WholesaleSelectedItem("颜色", outColor.joinToString(" ")))
    if (innerColor.isNotEmpty()) add(WholesaleSelectedItem("内饰", innerColor.joinToString(" ")))
  }
}

/**
 * An unknown title returns the param unchanged.
 */
private fun WholesaleParam.removeSelected(type: String): WholesaleParam {
  return when (type) {
    "全部车辆" -> copy(carport = "全部")
    "市场" -> copy(markets = emptyList())
    "排序" -> copy(sort = "最新上架")
    "车型" -> copy(brand = emptyList())
    "价格" -> copy(priceRate = "不限")
    "排放标准" -> copy(environmentalStandard = emptyList())
    "车龄" -> copy(carAge = "全部")
    "类型" -> copy(cartype = emptyList())
    "公里数" -> copy(vehicleMileage = "不限")
    "排量" -> copy(displacement = "不限")
    "变速箱" -> copy(gearbox = "全部")
    "燃料类型" -> copy(fuel = emptyList())
    "座位数" -> copy(zuowei = emptyList())
    "驱动方式" -> copy(driveMode = emptyList())
    "颜色" -> copy(outColor = emptyList())
    "内饰" -> copy(innerColor = emptyList())
    else -> this
  }
}

/**
 * Only filter fields are reset. Location, keyword, newsTime, order and page keep their values.
 */
private fun WholesaleParam.clearSelected(): WholesaleParam {
  return copy(
    brand = emptyList(),
    cartype = emptyList(),
    priceRate = "不限",
    gearbox = "全部",
    outColor = emptyList(),
    innerColor = emptyList(),
    carAge = "全部",
    vehicleMileage = "不限",
    fuel = emptyList(),
    environmentalStandard = emptyList(),
    displacement = "不限",
    driveMode = emptyList(),
    zuowei = emptyList(),
    carport = "全部",
    sort = "最新上架",
    markets = emptyList(),
  )
}

private fun WholesaleParam.applyRouteParams(params: Map<String, Any?>): WholesaleParam {
  val brands = params.routeBrandList()
  // A route carrying brands starts a fresh brand search: the keyword is dropped and paging
  // restarts at 1. Without brands the param is returned unchanged.
  return if (brands.isEmpty()) this else copy(keyword = "", brand = brands, page = 1)
}

// Looks for brands under "brands", then "brand", then inside nested "data", "params" or "param" maps.
private fun Map<String, Any?>.routeBrandList(): List<WholesaleBrandItem> {
  // Each source is tried in turn and the first non-empty result wins, so "brands" shadows "brand"
  // and top-level lists shadow nested maps. Nested maps are searched with the same order.
  this["brands"].asListValue().mapNotNull { it.asMap() }.normalizeBrandList().takeIf { it.isNotEmpty() }?.let { return it }
  this["brand"].asListValue().mapNotNull { it.asMap() }.normalizeBrandList().takeIf { it.isNotEmpty() }?.let { return it }
  this["data"].asMap()?.let(::routeBrandList)?.takeIf { it.isNotEmpty() }?.let { return it }
  this["params"].asMap()?.let(::routeBrandList)?.takeIf { it.isNotEmpty() }?.let { return it }
  this["param"].asMap()?.let(::routeBrandList)?.takeIf { it.isNotEmpty() }?.let { return it }
  return emptyList()
}

private fun Any?.toWholesaleBrandResult(): List<WholesaleBrandItem> {
  val source = asMap().orEmpty()
  // When no brand list is found anywhere, the whole map is read as a single brand entry.
  return source.routeBrandList().ifEmpty { listOf(source).normalizeBrandList() }
}

private fun Any?.toFilterResult(base: WholesaleParam): WholesaleFilterResult {
  val source = asFilterResultSource()
  return WholesaleFilterResult(
    location = source.valueOr("location", base.location) { it.routeText(base.location) },
    brand = if (source.containsKey("brand") || source.containsKey("brands")) source.routeBrandList() else base.brand,
    cartype = source.valueOr("cartype", base.cartype) { it.routeStringList() },
    priceRate = source.valueOr("priceRate", base.priceRate) { it.routeText(base.priceRate) },
    gearbox = source.valueOr("gearbox", base.gearbox) { it.routeText(base.gearbox).normalizeDefault("全部", "全部", "不限") },
    outColor = source.valueOr("outColor", base.outColor) { it.routeStringList() },
    innerColor = source.valueOr("innerColor", base.innerColor) { it.routeStringList() },
    carAge = source.valueOr("carAge", base.carAge) { it.routeText(base.carAge) },
    environmentalStandard = source.valueOr("environmentalStandard", base.environmentalStandard) { it.routeStringList() },
    vehicleMileage = source.valueOr("vehicleMileage", base.vehicleMileage) { it.routeText(base.vehicleMileage) },
    driveMode = source.valueOr("driveMode", base.driveMode) { it.routeStringList() },
    zuowei = source.valueOr("zuowei", base.zuowei) { it.routeStringList() },
    displacement = source.valueOr("displacement", base.displacement) { it.routeText(base.displacement) },
    fuel = source.valueOr("fuel", base.fuel) { it.routeStringList() },
    markets = source.valueOr("markets", base.markets) { it.routeStringList() },
    carport = source.valueOr("carport", base.carport) { it.routeText(base.carport) },
    sort = source.valueOr("sort", base.sort) { it.routeText(base.sort) },
  )
}

private inline fun <T> Map<String, Any?>.valueOr(
  key: String,
  fallback: T,
  map: (Any?) -> T,
): T {
  // A key present with a null value still goes through map, so an explicit null is not treated as
  // "use fallback".
  return if (containsKey(key)) map(this[key]) else fallback
}

// Uses the map itself when it has filter keys, otherwise the first nested wrapper that has them.
private fun Any?.asFilterResultSource(): Map<String, Any?> {
  val source = asMap().orEmpty()
  if (source.hasFilterResultKeys()) return source
  val wrapped =
    source["filter"].asMap()
      ?: source["data"].asMap()
      ?: source["param"].asMap()
      ?: source["params"].asMap()
      ?: return source
  // Only the first wrapper that is a map is checked. If it lacks filter keys, the outer map is
  // used and later wrappers are not tried.
  return wrapped.takeIf { it.hasFilterResultKeys() } ?: source
}

private fun Map<String, Any?>.hasFilterResultKeys(): Boolean {
  return FILTER_RESULT_KEYS.any { containsKey(it) }
}

private fun String.normalizeDefault(
  defaultValue: String,
  vararg invalidValues: String,
): String {
  val value = trim()
  // Input is trimmed before comparison, so " 不限 " counts as invalid and an empty string returns
  // the default.
  return if (value.isBlank() || invalidValues.any { it == value }) {
    defaultValue
  } else {
    value
  }
}

internal fun String.priceLabel(): String {
  val n = numberText()
  // "20" becomes "20万以上". Text with no number is returned as is.
  return if (n.isNullOrBlank()) this else "$n万以上"
}

internal fun String.displacementLabel(): String {
  val n = numberText()
  // "1.50" becomes "1.5L". Text with no number is returned as is.
  return if (n.isNullOrBlank()) this else "${n}L"
}

private fun String.numberText(): String? {
  val source = trim()
  if (source.isBlank()) return null
  val match =
    Regex("""[-+]?\d+(?:\.\d+)?""").find(source)
      ?: return null
  // The first number in the text is kept and normalised through BigDecimal, so "10.50万" gives
  // "10.5" and "5.0" gives "5". toPlainString keeps "100" from printing as "1E+2". Text without
  // digits gives null.
  return match.value.toDoubleOrNull()?.toBigDecimal()?.stripTrailingZeros()?.toPlainString()
}
