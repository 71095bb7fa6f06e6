package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.common.models.Shop
import cn.valrorio.shop.services.ShopCarQueryParams

// Filter values that mean "no restriction" and are never shown as a selected filter.
private val neutralStoreFilterValues = setOf("不限", "全部")

internal fun AskSellState.toAskSellRequest(shop: Shop): Map<String, Any?> {
    // The same user id is sent at the top level and inside "bill".
    val userId = shop.uinfo.userId
    return mapOf(
        "userId" to userId,
        "targetId" to shop.storeId,
        "nickname" to nickname.trim(),
        "sex" to sex,
        "phone" to phone.trim(),
        "wechat" to wechat.trim(),
        "wx" to wx.trim(),
        "hadWx" to hadWx,
        "remarks" to remarks.trim(),
        "customerSource" to "车商记",
        "customerSourceId" to 0,
        "bill" to mapOf(
            "userId" to userId,
            "carSystem" to carSystem.trim(),
            "carBrandId" to carBrandId.trim(),
            "carSeriesId" to carSeriesId.trim(),
            "carId" to carId.trim(),
            "carMotor" to carMotor.trim(),
            "carGearbox" to carGearbox.trim(),
            "environmentalStandard" to environmentalStandard.trim(),
            "driveMode" to driveMode.trim(),
            "zuoweishu" to zuoweishu.trim(),
            "firstLicenceDate" to firstLicenceDate.trim(),
            "vehicleMileage" to vehicleMileage.trim(),
            "carColor" to carColor.trim(),
            "licenseAttribution" to licenseAttribution.trim(),
            "carLocation" to carLocation.trim()
        )
    )
}

// Keeps digits and a single dot with at most two decimals, capped at 200.
private fun String.filterMileage(): String {
    // Example: "12.345.6" becomes "12.34", since only the first dot is kept and later digits are
    // cut to two. Input with no digits returns "", and "12." is kept as typed.
    var next = replace("[^0-9.]".toRegex(), "")
    val dotIndex = next.indexOf('.')
    if (dotIndex >= 0) {
        next = next.substring(0, dotIndex) + "." + next.substring(dotIndex + 1).replace(".", "").take(2)
    }
    // A leading dot gets a zero, so ".5" becomes "0.5" and still parses.
    if (next.startsWith(".")) {
        next = "0$next"
    }
    // The cap compares the parsed value, so "250" or "200.5" both become "200". An unparsable
    // value counts as 0 and passes through.
    return if ((next.toDoubleOrNull() ?: 0.0) > 200.0) "200" else next
}

// Removes CJK characters.
private fun String.filterNotChinese(): String {
    // Only the range 4E00–9FA5 is matched. Other CJK blocks and punctuation are kept.
    return replace("[\\u4E00-\\u9FA5]".toRegex(), "")
}

private fun Any?.toAskSellCarSystemState(base: AskSellState): AskSellState {
    // Input that is not a map leaves the state unchanged.
    val item = asMap() ?: return base
    val driveText = item["qudongfangshi"].asString(item["driveMode"].asString())
    // Only the three known drive types are recognised, in this order. Any other text keeps the
    // previous drive mode.
    val mappedDrive = when {
        driveText.contains("前驱") -> "前驱"
        driveText.contains("后驱") -> "后驱"
        driveText.contains("四驱") -> "四驱"
        else -> base.driveMode
    }
    val brand = item["brandName"].asString().ifBlank { item["brand"].asString() }
    val series = item["seriesName"].asString()
        .ifBlank { item["series"].asString(item["chexi"].asString()) }
    val model = item["modelName"].asString().ifBlank { item["chexing"].asString() }
    // Blank parts are skipped and runs of whitespace are collapsed, so missing series or model
    // leave no double spaces.
    val generatedSystem = listOf(brand, series, model)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .replace("\\s+".toRegex(), " ")
        .trim()
    return base.copy(
        carSystem = item["carSystem"].asString(generatedSystem).ifBlank { generatedSystem },
        carBrandId = item["carBrandId"].asString(item["pinpaiId"].asString()),
        carSeriesId = item["carSeriesId"].asString(item["chexiId"].asString()),
        carId = item["carId"].asString(item["chexingId"].asString(item["modelId"].asString())),
        carMotor = item["carMotor"].asString(),
        carGearbox = item["carGearbox"].asString(),
        environmentalStandard = item["huanbaobiaozhun"].asString(item["environmentalStandard"].asString()),
        driveMode = mappedDrive,
        zuoweishu = item["zuoweishu"].asString(item["zuowei"].asString())
    )
}

private fun String.toLocationRouteMap(): Map<String, Any?> {
    val parts = trim().split("-")
    val province = parts.getOrElse(0) { "" }.toShortLocationName()
    // A missing city repeats the province, so "北京" gives the same value for both keys, unlike the
    // display text below.
    val city = parts.getOrElse(1) { "" }.toShortLocationName().ifBlank { province }
    return mapOf(
        "province" to province,
        "city" to city
    )
}

private fun Any?.toLocationText(): String {
    // A value that is not a map is parsed as "province-city" text instead.
    val item = asMap() ?: return asString().toShortLocationText()
    val province = item["province"].asString().toShortLocationName()
    val city = item["city"].asString().toShortLocationName()
    return when {
        province.isBlank() && city.isBlank() -> ""
        // The same name at both levels is shown once, so "北京市-北京市" becomes "北京".
        province == city || city.isBlank() -> province
        province.isBlank() -> city
        else -> "$province-$city"
    }
}

private fun String.toShortLocationText(): String {
    val parts = trim().split("-")
    val province = parts.getOrElse(0) { "" }.toShortLocationName()
    val city = parts.getOrElse(1) { "" }.toShortLocationName()
    return when {
        province.isBlank() && city.isBlank() -> ""
        province == city || city.isBlank() -> province
        province.isBlank() -> city
        else -> "$province-$city"
    }
}

// Strips the first matching administrative suffix, unless the name is only that suffix.
private fun String.toShortLocationName(): String {
    val value = trim()
    // Longer suffixes come first so "自治区" variants are stripped whole before the shorter forms.
    // The length check keeps a bare "市" or "省" unchanged.
    val suffix = listOf("壮族自治区", "回族自治区", "维吾尔自治区", "自治区", "特别行政区", "省", "市")
        .firstOrNull { value.endsWith(it) && value.length > it.length }
    return suffix?.let { value.dropLast(it.length) } ?: value
}

private fun ShopCarQueryParams.toStoreRequestBody(userId: Int, storeId: Int, page: Int): Map<String, Any?> {
    val normalizedQuery = normalizeStoreFilterDefaults()
    val body = mapOf(
        "userId" to userId,
        "storeId" to storeId,
        "brand" to normalizedQuery.brand.map { it.toRouteMap() },
        "gearbox" to normalizedQuery.gearbox,
        "outColor" to normalizedQuery.outColor,
        "innerColor" to normalizedQuery.innerColor,
        "markets" to normalizedQuery.markets,
        "carAge" to normalizedQuery.carAge,
        "displacement" to normalizedQuery.displacement,
        "environmentalStandard" to normalizedQuery.environmentalStandard,
        "fuel" to normalizedQuery.fuel,
        "driveMode" to normalizedQuery.driveMode,
        "zuowei" to normalizedQuery.zuowei,
        "vehicleMileage" to normalizedQuery.vehicleMileage,
        "priceRate" to normalizedQuery.priceRate,
        "cartype" to normalizedQuery.cartype,
        "carport" to normalizedQuery.carport,
        "sort" to normalizedQuery.sort,
        "saleStatus" to "库存",
        "currentPage" to page,
        "pageSize" to 10,
        "version" to "V2"
    )
    // "search" is omitted entirely when blank and is otherwise sent trimmed.
    return if (normalizedQuery.search.trim().isEmpty()) {
        body
    } else {
        body + ("search" to normalizedQuery.search.trim())
    }
}

private fun ShopCarQueryParams.toStoreSelectedItems(): List<StoreSelectedItem> {
    val normalizedQuery = normalizeStoreFilterDefaults()
    val items = mutableListOf<StoreSelectedItem>()
    // "最新上架" counts as the default sort and is not listed as a selection.
    if (normalizedQuery.sort != "最新上架") {
        items += StoreSelectedItem("排序", listOf(normalizedQuery.sort))
    }
    if (normalizedQuery.cartype.isNotEmpty()) {
        items += StoreSelectedItem("类型", normalizedQuery.cartype)
    }
    if (normalizedQuery.markets.isNotEmpty()) {
        items += StoreSelectedItem("市场店铺", listOf("已选${normalizedQuery.markets.size}家"))
    }
    if (normalizedQuery.brand.isNotEmpty()) {
        // Brand and series are joined with a space. A selection where both are blank is dropped.
        val brandItems = normalizedQuery.brand
            .map { selection -> listOf(selection.brand, selection.series).filter { it.isNotBlank() }.joinToString(" ") }
            .filter { it.isNotBlank() }
        if (brandItems.isNotEmpty()) {
            items += StoreSelectedItem("车辆品牌", brandItems)
        }
    }
    items.addStoreSelected("变速箱", normalizedQuery.gearbox, setOf("全部"))
    items.addStoreSelected("价格", normalizedQuery.priceRate, setOf("不限"))
    items.addStoreSelected("排量", normalizedQuery.displacement, setOf("不限"))
    items.addStoreSelected("外观", normalizedQuery.outColor)
    items.addStoreSelected("内饰", normalizedQuery.innerColor)
    items.addStoreSelected("车龄", normalizedQuery.carAge, setOf("全部"))
    items.addStoreSelected("燃料类型", normalizedQuery.fuel)
    items.addStoreSelected("排放标准", normalizedQuery.environmentalStandard)
    items.addStoreSelected("公里数", normalizedQuery.vehicleMileage, setOf("不限"))
    items.addStoreSelected("驱动方式", normalizedQuery.driveMode)
    items.addStoreSelected("座位数", normalizedQuery.zuowei)
    items.addStoreSelected("全部车辆", normalizedQuery.carport, setOf("全部"))
    return items.filter { it.value.isNotEmpty() }
}

private fun MutableList<StoreSelectedItem>.addStoreSelected(
    type: String,
    value: String,
    ignored: Set<String> = emptySet()
) {
    addStoreSelected(type, listOf(value), ignored)
}

private fun MutableList<StoreSelectedItem>.addStoreSelected(
    type: String,
    values: List<String>,
    ignored: Set<String> = emptySet()
) {
    // Values are trimmed, blanks and neutral values removed, then duplicates merged. No item is
    // added when nothing remains.
    val selected = values
        .map { it.trim() }
        .filter { it.isNotBlank() && it !in ignored && it !in neutralStoreFilterValues }
        .distinct()
    if (selected.isNotEmpty()) {
        add(StoreSelectedItem(type, selected))
    }
}
