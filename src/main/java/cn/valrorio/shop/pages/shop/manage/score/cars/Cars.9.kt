package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.shop.services.ShopCarBrandSelection
import cn.valrorio.shop.services.ShopCarQueryParams
import org.json.JSONArray

// Filter values that mean "no restriction" and fall back to the field's default.
private val neutralScoreFilterValues = setOf("不限", "全部")

/**
 * Only the text and list filters are rewritten. pageIndex, search, brand and markets pass through
 * unchanged.
 */
private fun ShopCarQueryParams.normalizeScoreFilterDefaults(): ShopCarQueryParams {
    return copy(
        gearbox = gearbox.normalizeScoreFilterValue(defaultValue = "全部"),
        cartype = cartype.normalizeScoreFilterList(),
        priceRate = priceRate.normalizeScoreFilterValue(defaultValue = "不限"),
        carport = carport.normalizeScoreFilterValue(defaultValue = "全部"),
        outColor = outColor.normalizeScoreFilterList(),
        innerColor = innerColor.normalizeScoreFilterList(),
        carAge = carAge.normalizeScoreFilterValue(defaultValue = "全部"),
        environmentalStandard = environmentalStandard.normalizeScoreFilterList(),
        fuel = fuel.normalizeScoreFilterList(),
        driveMode = driveMode.normalizeScoreFilterList(),
        zuowei = zuowei.normalizeScoreFilterList(),
        displacement = displacement.normalizeScoreFilterValue(defaultValue = "不限"),
        vehicleMileage = vehicleMileage.normalizeScoreFilterValue(defaultValue = "不限"),
        sort = sort.normalizeScoreSortValue()
    )
}

/**
 * Trims first, so " 全部 " and "" both become the default, while " 自动 " becomes "自动". Applying this
 * twice gives the same result, because every default is itself a neutral value.
 */
private fun String.normalizeScoreFilterValue(defaultValue: String): String {
    val normalized = trim()
    return if (normalized.isBlank() || neutralScoreFilterValues.contains(normalized)) defaultValue else normalized
}

/**
 * Blank or neutral sort values become "最新上架", the value that toSelectedItems treats as unsorted.
 */
private fun String.normalizeScoreSortValue(): String {
    val normalized = trim()
    return if (normalized.isBlank() || neutralScoreFilterValues.contains(normalized)) "最新上架" else normalized
}

/**
 * Accepts a list, a JSONArray, or a map wrapping them under "markets". Ids that are zero or
 * negative are dropped, so [{"storeId": 3}, {"id": 0}] gives [3].
 */
private fun Any?.toMarketIds(): List<Long> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item.toMarketId().takeIf { it > 0 } }
        is JSONArray -> asMapList().mapNotNull { item -> item.toMarketId().takeIf { it > 0 } }
        else -> {
            // The identity check stops a map whose "markets" entry is the map itself from
            // recursing forever. Any other value is read as a single id.
            val raw = asMap()?.get("markets")
            if (raw != null && raw !== this) raw.toMarketIds() else listOfNotNull(toMarketId().takeIf { it > 0 })
        }
    }
}

// Maps use "storeId" and fall back to "id"; other values are read as a plain id.
private fun Any?.toMarketId(): Long {
    val map = asMap()
    return if (map != null) map["storeId"].asLong(map["id"].asLong()) else asLong()
}

/**
 * pageIndex falls back to 1. Fields are normalized as they are read and again as a whole, so list
 * fields also go through normalizeScoreFilterList.
 */
private fun Map<String, Any?>.toQueryParams(): ShopCarQueryParams {
    return ShopCarQueryParams(
        pageIndex = this["pageIndex"].asInt(1),
        search = this["search"].asString(),
        brand = this["brand"].toBrandSelections(),
        gearbox = this["gearbox"].asString("全部").normalizeScoreFilterValue(defaultValue = "全部"),
        cartype = this["cartype"].asStringList(),
        priceRate = this["priceRate"].asString("不限").normalizeScoreFilterValue(defaultValue = "不限"),
        carport = this["carport"].asString("全部").normalizeScoreFilterValue(defaultValue = "全部"),
        outColor = this["outColor"].asStringList(),
        innerColor = this["innerColor"].asStringList(),
        markets = this["markets"].toMarketIds(),
        carAge = this["carAge"].asString("全部").normalizeScoreFilterValue(defaultValue = "全部"),
        environmentalStandard = this["environmentalStandard"].asStringList(),
        fuel = this["fuel"].asStringList(),
        driveMode = this["driveMode"].asStringList(),
        zuowei = this["zuowei"].asStringList(),
        displacement = this["displacement"].asString("不限").normalizeScoreFilterValue(defaultValue = "不限"),
        vehicleMileage = this["vehicleMileage"].asString("不限").normalizeScoreFilterValue(defaultValue = "不限"),
        sort = this["sort"].asString("最新上架").normalizeScoreSortValue()
    ).normalizeScoreFilterDefaults()
}

/**
 * A map is unwrapped once through its "brand" key. Entries whose brand and series are both blank
 * are dropped, so a list of only such entries yields an empty selection.
 */
private fun Any?.toBrandSelections(): List<ShopCarBrandSelection> {
    return when (this) {
        is List<*> -> mapNotNull { it.toBrandSelection().takeIf { item -> !(item.brand.isBlank() && item.series.isBlank()) } }
        is JSONArray -> asMapList().mapNotNull { item ->
            val brand = item.toBrandSelection()
            brand.takeIf { !(it.brand.isBlank() && it.series.isBlank()) }
        }
        else -> {
            // The identity check stops self-referencing maps from recursing. Values that are
            // neither a list nor a map give no brands.
            val raw = asMap()?.get("brand")
            if (raw != null && raw !== this) raw.toBrandSelections() else emptyList()
        }
    }
}

/**
 * Non-map input yields a default selection, which the caller drops if its brand and series are
 * blank.
 */
private fun Any?.toBrandSelection(): ShopCarBrandSelection {
    val map = asMap() ?: return ShopCarBrandSelection()
    return ShopCarBrandSelection(
        brand = map["brand"].asString(),
        carBrandId = map["carBrandId"].asString(),
        series = map["series"].asString(),
        carSeriesId = map["carSeriesId"].asString()
    )
}

/**
 * These keys match the ones toQueryParams reads, so a route map can be parsed back into the same
 * params.
 */
private fun ShopCarQueryParams.toRouteMap(): Map<String, Any> {
    return mapOf(
        "pageIndex" to pageIndex,
        "search" to search,
        "brand" to brand.map { item -> item.toRouteMap() },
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

/**
 * These keys match the ones toBrandSelection reads.
 */
private fun ShopCarBrandSelection.toRouteMap(): Map<String, String?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

/**
 * Normalizing first keeps neutral or blank values from showing as selections. Each check compares
 * against the same default that normalization writes.
 */
private fun ShopCarQueryParams.toSelectedItems(): List<ScoreSelectedItem> {
    val normalized = normalizeScoreFilterDefaults()
    return buildList {
        if (normalized.sort != "最新上架") add(ScoreSelectedItem("排序", listOf(normalized.sort)))
        if (normalized.markets.isNotEmpty()) add(ScoreSelectedItem("市场店铺", listOf("已选${normalized.markets.size}家")))
        // Blank parts are skipped, so brand "A" with a blank series shows as "A".
        if (normalized.brand.isNotEmpty()) add(ScoreSelectedItem("车辆品牌", normalized.brand.map { listOf(it.brand, it.series).filter { v -> v.isNotBlank() }.joinToString(" ") }.filter { it.isNotBlank() }))
        if (normalized.cartype.isNotEmpty()) add(ScoreSelectedItem("类型", normalized.cartype))
        if (normalized.priceRate != "不限") add(ScoreSelectedItem("价格", listOf(normalized.priceRate)))
        if (normalized.carport != "全部") add(ScoreSelectedItem("全部车辆", listOf(normalized.carport)))
        if (normalized.gearbox != "全部") add(ScoreSelectedItem("变速箱", listOf(normalized.gearbox)))
        if (normalized.outColor.isNotEmpty()) add(ScoreSelectedItem("外观", normalized.outColor))
        if (normalized.innerColor.isNotEmpty()) add(ScoreSelectedItem("内饰", normalized.innerColor))
        if (normalized.carAge != "全部") add(ScoreSelectedItem("车龄", listOf(normalized.carAge)))
        if (normalized.environmentalStandard.isNotEmpty()) add(ScoreSelectedItem("排放标准", normalized.environmentalStandard))
        if (normalized.fuel.isNotEmpty()) add(ScoreSelectedItem("燃料类型", normalized.fuel))
        if (normalized.vehicleMileage != "不限") add(ScoreSelectedItem("公里数", listOf(normalized.vehicleMileage)))
        if (normalized.driveMode.isNotEmpty()) add(ScoreSelectedItem("驱动方式", normalized.driveMode))
        if (normalized.zuowei.isNotEmpty()) add(ScoreSelectedItem("座位数", normalized.zuowei))
        // Items whose value list ends up empty are removed, for example a brand filter whose
        // entries are all blank.
        if (normalized.displacement != "不限") add(ScoreSelectedItem("排量", listOf(normalized.displacement)))
    }.filter { it.value.isNotEmpty() }
}

private fun ScoreCondition.toRouteMap(): Map<String, Any?> {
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

/**
 * Input that is not a map returns base unchanged and without normalization. Keys missing from the
 * payload keep the value from base.
 */
private fun Any?.toFilterParams(base: ShopCarQueryParams): ShopCarQueryParams {
    val map = asMap()?.unwrapScoreFilterPayload() ?: return base
    return base.copy(
        brand = map["brand"]?.toBrandSelections() ?: base.brand,
        gearbox = map.filterTextOrBase("gearbox", base.gearbox, defaultValue = "全部"),
        cartype = map["cartype"]?.asStringList() ?: base.cartype,
        priceRate = map.filterTextOrBase("priceRate", base.priceRate, defaultValue = "不限"),
        carport = map.filterTextOrBase("carport", base.carport, defaultValue = "全部"),
        outColor = map["outColor"]?.asStringList() ?: base.outColor,
        innerColor = map["innerColor"]?.asStringList() ?: base.innerColor,
        markets = map["markets"]?.toMarketIds() ?: base.markets,
        carAge = map.filterTextOrBase("carAge", base.carAge, defaultValue = "全部"),
        environmentalStandard = map["environmentalStandard"]?.asStringList() ?: base.environmentalStandard,
        fuel = map["fuel"]?.asStringList() ?: base.fuel,
        driveMode = map["driveMode"]?.asStringList() ?: base.driveMode,
        zuowei = map["zuowei"]?.asStringList() ?: base.zuowei,
        displacement = map.filterTextOrBase("displacement", base.displacement, defaultValue = "不限"),
        vehicleMileage = map.filterTextOrBase("vehicleMileage", base.vehicleMileage, defaultValue = "不限"),
        sort = map.filterTextOrBase("sort", base.sort, defaultValue = "最新上架", neutralValues = setOf("最新上架"))
    ).normalizeScoreFilterDefaults()
}
