package cn.valrorio.shop.pages.home.components

import cn.valrorio.shop.services.ShopCarBrandSelection
import cn.valrorio.shop.services.ShopCarCondition
import cn.valrorio.shop.services.ShopCarQueryParams

private fun ShopCarQueryParams.toShopFilterSelectedList(): List<ShopFilterSelectedItem> {
  // Normalizing first turns neutral words into the defaults, which the ignored sets below then
  // drop. A sort of "最新上架" therefore never shows as a chip.
  val params = normalizeShopFilterDefaults()
  return buildList {
    addSelected("排序", params.sort, setOf("最新上架"))
    // Markets are shown only as a count, such as "已选3家".
    if (params.markets.isNotEmpty()) {
      addSelected("市场店铺", "已选${params.markets.size}家")
    }
    // A brand with a blank brand and a blank series joins to "", which addSelected drops.
    val brandValues = params.brand.map { item ->
      listOf(item.brand, item.series)
        .map { value -> value.trim() }
        .filter { value -> value.isNotBlank() }
        .joinToString(" ")
    }
    addSelected("车辆品牌", brandValues)
    addSelected("类型", params.cartype)
    addSelected("价格", params.priceRate, setOf("不限"))
    addSelected("全部车辆", params.carport, setOf("全部"))
    addSelected("变速箱", params.gearbox, setOf("全部"))
    addSelected("外观", params.outColor)
    addSelected("内饰", params.innerColor)
    addSelected("车龄", params.carAge, setOf("全部"))
    addSelected("排放标准", params.environmentalStandard)
    addSelected("燃料类型", params.fuel)
    addSelected("公里数", params.vehicleMileage, setOf("不限"))
    addSelected("驱动方式", params.driveMode)
    addSelected("座位数", params.zuowei)
    addSelected("排量", params.displacement, setOf("不限"))
  }
}

private fun MutableList<ShopFilterSelectedItem>.addSelected(
  type: String,
  value: String,
  ignored: Set<String> = emptySet()
) {
  addSelected(type, listOf(value), ignored)
}

private fun MutableList<ShopFilterSelectedItem>.addSelected(
  type: String,
  values: List<String>,
  ignored: Set<String> = emptySet()
) {
  // Trimming runs before distinct, so " 白" and "白" collapse into one value.
  val normalizedValues = values
    .map { value -> value.trim() }
    .filter { value ->
      value.isNotBlank() && value !in ignored && value !in neutralShopFilterValues
    }
    .distinct()
  // Nothing is added when every value was blank, neutral or ignored.
  if (normalizedValues.isNotEmpty()) {
    add(ShopFilterSelectedItem(type, normalizedValues))
  }
}

/**
 * Scalar fields fall back to their default words. List fields drop neutral entries, so an empty
 * list means no filter.
 */
private fun ShopCarQueryParams.normalizeShopFilterDefaults(): ShopCarQueryParams {
  return copy(
    gearbox = gearbox.normalizeShopFilterValue("全部"),
    outColor = outColor.normalizeShopFilterList(),
    innerColor = innerColor.normalizeShopFilterList(),
    carAge = carAge.normalizeShopFilterValue("全部"),
    environmentalStandard = environmentalStandard.normalizeShopFilterList(),
    fuel = fuel.normalizeShopFilterList(),
    driveMode = driveMode.normalizeShopFilterList(),
    zuowei = zuowei.normalizeShopFilterList(),
    cartype = cartype.normalizeShopFilterList(),
    carport = carport.normalizeShopFilterValue("全部"),
    displacement = displacement.normalizeShopFilterValue("不限"),
    vehicleMileage = vehicleMileage.normalizeShopFilterValue("不限"),
    priceRate = priceRate.normalizeShopFilterValue("不限"),
    sort = sort.trim().takeIf { value -> value.isNotBlank() && value !in neutralShopFilterValues }
      ?: "最新上架"
  )
}

private fun String.normalizeShopFilterValue(defaultValue: String): String {
  return trim().takeIf { text -> text.isNotBlank() && text !in neutralShopFilterValues } ?: defaultValue
}

private fun List<String>.normalizeShopFilterList(): List<String> {
  return this
    .map { value -> value.trim() }
    .filter { value -> value.isNotBlank() && value !in neutralShopFilterValues }
    .distinct()
}

private fun ShopCarCondition.toRouteMap(): Map<String, Any?> {
  return mapOf(
    "totals" to totals,
    "isLastPage" to isLastPage,
    "brand" to brand,
    "gearbox" to gearbox,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "cartype" to cartype,
    "driveMode" to driveMode,
    "displacement" to displacement,
    "fuel" to fuel,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "environmentalStandard" to environmentalStandard,
    "zuowei" to zuowei,
    "carAge" to carAge,
    "carport" to carport
  )
}

private fun ShopCarQueryParams.toRouteMap(): Map<String, Any?> {
  return mapOf(
    "pageIndex" to pageIndex,
    "search" to search,
    "brand" to brand.map { selection -> selection.toRouteMap() },
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "markets" to markets,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "fuel" to fuel,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "cartype" to cartype,
    "carport" to carport,
    "displacement" to displacement,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "sort" to sort
  )
}

private fun ShopCarBrandSelection.toRouteMap(): Map<String, Any?> {
  return mapOf(
    "brand" to brand,
    "carBrandId" to carBrandId,
    "series" to series,
    "carSeriesId" to carSeriesId
  )
}

private fun Any?.toShopFilterParams(base: ShopCarQueryParams): ShopCarQueryParams {
  // Input that is not a map returns base untouched, without normalizing.
  val data = asMap() ?: return base
  val params = data.unwrapShopFilterPayload()
  // A list key that is present replaces the base list, and an empty list clears it. A missing or
  // null key keeps the base list.
  return base.copy(
    brand = params["brand"]?.let { value -> value.toShopBrandSelections() } ?: base.brand,
    cartype = params["cartype"]?.let { value -> value.asStringList() } ?: base.cartype,
    priceRate = params.filterTextOrBase("priceRate", base.priceRate, "不限"),
    gearbox = params.filterTextOrBase("gearbox", base.gearbox, "全部"),
    outColor = params["outColor"]?.let { value -> value.asStringList() } ?: base.outColor,
    innerColor = params["innerColor"]?.let { value -> value.asStringList() } ?: base.innerColor,
    carAge = params.filterTextOrBase("carAge", base.carAge, "全部"),
    environmentalStandard = params["environmentalStandard"]?.let { value -> value.asStringList() }
      ?: base.environmentalStandard,
    fuel = params["fuel"]?.let { value -> value.asStringList() } ?: base.fuel,
    driveMode = params["driveMode"]?.let { value -> value.asStringList() } ?: base.driveMode,
    zuowei = params["zuowei"]?.let { value -> value.asStringList() } ?: base.zuowei,
    vehicleMileage = params.filterTextOrBase("vehicleMileage", base.vehicleMileage, "不限"),
    displacement = params.filterTextOrBase("displacement", base.displacement, "不限"),
    carport = params.filterTextOrBase("carport", base.carport, "全部"),
    sort = params.filterTextOrBase("sort", base.sort, "最新上架", setOf("最新上架")),
    markets = params["markets"]?.let { value -> value.toMarketIds() } ?: base.markets
  ).normalizeShopFilterDefaults()
}

private fun Map<String, Any?>.filterTextOrBase(
  key: String,
  base: String,
  defaultValue: String,
  neutralValues: Set<String> = neutralShopFilterValues
): String {
  // An absent key keeps the base value. A key that is present but blank or neutral resets to the
  // default, so {"gearbox":"不限"} gives "全部".
  if (!containsKey(key)) {
    return base
  }
  return this[key].asString()
    .trim()
    .takeIf { value -> value.isNotBlank() && value !in neutralValues }
    ?: defaultValue
}

private val neutralShopFilterValues = setOf("不限", "全部")

// Filter payloads may arrive wrapped under "params", "data" or "param".
private fun Map<String, Any?>.unwrapShopFilterPayload(): Map<String, Any?> {
  // A map that already holds filter keys is used as-is, and any wrapper keys inside it are
  // ignored.
  if (isShopFilterPayload()) {
    return this
  }
  listOf(
    this["params"].asMap(),
    this["data"].asMap(),
    this["param"].asMap()
  ).forEach { nested ->
    nested?.takeIf { it.isShopFilterPayload() }?.let { return it }
    // Any non-null nested map is returned here, so "data" and "param" are tried only when the
    // earlier keys are missing or not maps.
    nested?.let { return it }
  }
  return this
}
