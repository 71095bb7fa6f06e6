package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import cn.valrorio.discover.services.CitywideBrandItem
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import org.json.JSONObject

/**
 * Each title here is also the key removeSelected matches on, so the two lists must change
 * together. Items appear in this fixed order, and an item shows only when its field differs from
 * its reset value.
 */
private fun CitywideCarParam.selectedItems(): List<CitywideSelectedItem> {
    return buildList {
        if (brand.isNotEmpty()) {
            add(
                CitywideSelectedItem(
                    title = "车辆品牌",
                    value = brand.joinToString(" ") { it.displayName() }
                )
            )
        }
        if (cartype.isNotEmpty()) {
            add(CitywideSelectedItem("类型", cartype.joinToString(" ")))
        }
        // Both "不限" and "全部" count as no price filter. Car age and displacement below accept only
        // one of them.
        if (priceRate != "不限" && priceRate != "全部") {
            add(CitywideSelectedItem("价格", priceRate))
        }
        if (gearbox != "全部" && gearbox != "不限") {
            add(CitywideSelectedItem("变速箱", gearbox))
        }
        if (outColor.isNotEmpty()) {
            add(CitywideSelectedItem("外观", outColor.joinToString(" ")))
        }
        if (innerColor.isNotEmpty()) {
            add(CitywideSelectedItem("内饰", innerColor.joinToString(" ")))
        }
        if (carAge != "全部") {
            add(CitywideSelectedItem("车龄", carAge))
        }
        if (displacement != "不限") {
            add(CitywideSelectedItem("排量", displacement))
        }
        if (fuel.isNotEmpty()) {
            add(CitywideSelectedItem("燃料类型", fuel.joinToString(" ")))
        }
        if (environmentalStandard.isNotEmpty()) {
            add(CitywideSelectedItem("排放标准", environmentalStandard.joinToString(" ")))
        }
        if (vehicleMileage != "不限") {
            add(CitywideSelectedItem("公里数", vehicleMileage))
        }
        if (driveMode.isNotEmpty()) {
            add(CitywideSelectedItem("驱动方式", driveMode.joinToString(" ")))
        }
        if (zuowei.isNotEmpty()) {
            add(CitywideSelectedItem("座位数", zuowei.joinToString(" ")))
        }
    }
}

// Removing a filter also resets paging to the first page.
private fun CitywideCarParam.removeSelected(type: String): CitywideCarParam {
    // An unknown title returns the param unchanged and does not reset the page.
    return when (type) {
        "车辆品牌" -> copy(brand = emptyList(), page = 1)
        "类型" -> copy(cartype = emptyList(), page = 1)
        "价格" -> copy(priceRate = "不限", page = 1)
        "变速箱" -> copy(gearbox = "全部", page = 1)
        "外观" -> copy(outColor = emptyList(), page = 1)
        "内饰" -> copy(innerColor = emptyList(), page = 1)
        "车龄" -> copy(carAge = "全部", page = 1)
        "排量" -> copy(displacement = "不限", page = 1)
        "燃料类型" -> copy(fuel = emptyList(), page = 1)
        "排放标准" -> copy(environmentalStandard = emptyList(), page = 1)
        "公里数" -> copy(vehicleMileage = "不限", page = 1)
        "驱动方式" -> copy(driveMode = emptyList(), page = 1)
        "座位数" -> copy(zuowei = emptyList(), page = 1)
        else -> this
    }
}

/**
 * These are the same reset values removeSelected uses, so clearing everything matches removing
 * each item one by one.
 */
private fun CitywideCarParam.clearSelected(): CitywideCarParam {
    return copy(
        brand = emptyList(),
        cartype = emptyList(),
        priceRate = "不限",
        gearbox = "全部",
        outColor = emptyList(),
        innerColor = emptyList(),
        carAge = "全部",
        displacement = "不限",
        fuel = emptyList(),
        environmentalStandard = emptyList(),
        vehicleMileage = "不限",
        driveMode = emptyList(),
        zuowei = emptyList(),
        page = 1
    )
}

private fun CitywideBrandItem.displayName(): String {
    val brandText = brand.trim()
    val seriesText = series.trim()
    // The final trim drops the joining space when the brand is blank. For example, brand "" and
    // series "X5" give "X5".
    return if (seriesText.isBlank()) brandText else "$brandText $seriesText".trim()
}

private fun Any?.routeText(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> trim().ifBlank { default }
        is Number, is Boolean -> toString()
        // JSONObject.NULL is a real object, not Kotlin null, so the null branch above does not
        // catch it.
        JSONObject.NULL -> default
        else -> asString(this).trim().ifBlank { default }
    }
}

private fun Any?.routeStringList(): List<String> {
    return asListValue(this).mapNotNull { item ->
        item.routeText().takeIf { it.isNotBlank() }
    }
}

// Looks for brands at the top level first, then inside nested "data", "params" and "param" maps.
private fun Map<String, Any?>?.routeBrandList(): List<CitywideBrandItem> {
    if (this == null) return emptyList()

    // A non-empty "brands" list wins over "brand". Nested maps are searched only when both give
    // nothing.
    val plural = normalizeBrandList(asListValue(this["brands"]).mapNotNull { asMap(it) })
    if (plural.isNotEmpty()) return plural

    val singular = normalizeBrandList(asListValue(this["brand"]).mapNotNull { asMap(it) })
    if (singular.isNotEmpty()) return singular

    val data = asMap(this["data"])
    data?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }

    val params = asMap(this["params"])
    params?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }

    val param = asMap(this["param"])
    param?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }

    return emptyList()
}

private fun Any?.toCitywideBrandResult(): List<CitywideBrandItem> {
    val map = asMap(this) ?: return emptyList()
    val result = map.routeBrandList()
    if (result.isNotEmpty()) return result
    // With no brand list anywhere, the map itself is read as a single brand entry.
    return normalizeBrandList(listOf(map))
}

private fun normalizeBrandList(items: List<Map<String, Any?>>): List<CitywideBrandItem> {
    return items.mapNotNull { map ->
        val brand = map.pickText(
            "brand",
            "brandName",
            "pinpai"
        )
        val series = map.pickText(
            "series",
            "seriesName",
            "chexi"
        )
        val carSeriesId = map.pickText(
            "carSeriesId",
            "chexiId"
        )
        val carBrandId = map.pickText(
            "carBrandId",
            "pinpaiId"
        )
        // An entry is dropped only when all four fields are blank. A lone id is enough to keep it.
        if (brand.isBlank() && series.isBlank() && carSeriesId.isBlank() && carBrandId.isBlank()) {
            null
        } else {
            CitywideBrandItem(
                carSeriesId = carSeriesId,
                carBrandId = carBrandId,
                brand = brand,
                series = series
            )
        }
    }
}

/**
 * The first key with a non-blank value wins. Later aliases are only fallbacks.
 */
private fun Map<String, Any?>.pickText(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key ->
        this[key].routeText().takeIf { it.isNotBlank() }
    }.orEmpty()
}

/**
 * For example, ids 12 and 345 with brand "A" and series "B" give "12|345|A|B". Entries are joined
 * with ",".
 */
private fun List<CitywideBrandItem>.brandListKey(): String {
    return joinToString(",") { item ->
        "${item.carBrandId}|${item.carSeriesId}|${item.brand}|${item.series}"
    }
}

private fun Any?.toFilterResult(base: CitywideCarParam): CitywideFilterResult {
    val source = asFilterResultSource()
    return CitywideFilterResult(
        location = source.valueOr("location", base.location) { it.routeText(base.location) },
        brand = if (source.containsKey("brand") || source.containsKey("brands")) source.routeBrandList() else base.brand,
        cartype = source.valueOr("cartype", defaultValue = base.cartype) { it.routeStringList() },
        priceRate = source.valueOr("priceRate", base.priceRate) { it.routeText(base.priceRate) },
        gearbox = source.valueOr("gearbox", base.gearbox) {
            // A blank value, "全部" or "不限" all normalize to "全部".
            it.routeText(base.gearbox).normalizeDefault("全部", "全部", "不限")
        },
        outColor = source.valueOr("outColor", defaultValue = base.outColor) { it.routeStringList() },
        innerColor = source.valueOr("innerColor", defaultValue = base.innerColor) { it.routeStringList() },
        carAge = source.valueOr("carAge", base.carAge) { it.routeText(base.carAge) },
        environmentalStandard = source.valueOr(
            "environmentalStandard",
            defaultValue = base.environmentalStandard
        ) { it.routeStringList() },
        vehicleMileage = source.valueOr(
            "vehicleMileage",
            base.vehicleMileage
        ) { it.routeText(base.vehicleMileage) },
        driveMode = source.valueOr("driveMode", defaultValue = base.driveMode) { it.routeStringList() },
        zuowei = source.valueOr("zuowei", defaultValue = base.zuowei) { it.routeStringList() },
        displacement = source.valueOr("displacement", base.displacement) { it.routeText(base.displacement) },
        fuel = source.valueOr("fuel", defaultValue = base.fuel) { it.routeStringList() }
    )
}

private inline fun <T> Map<String, Any?>.valueOr(
    key: String,
    defaultValue: T,
    transform: (Any?) -> T
): T {
    // Key presence decides, not the value. A present null goes through transform, so string fields
    // fall back to base and list fields get whatever the parsed list is.
    if (containsKey(key)) return transform(get(key))
    return defaultValue
}

private val FILTER_RESULT_KEYS = setOf(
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
    "fuel"
)

// Uses the first nested map found (filter, data, param, params) only if it carries filter keys.
private fun Any?.asFilterResultSource(): Map<String, Any?> {
    val source = asMap(this).orEmpty()
    if (source.hasFilterResultKeys()) return source

    // Only the first of these that is a map gets checked. If it lacks filter keys, the later ones
    // are not tried and the outer map is used.
    val nested = (asMap(source["filter"]) ?: asMap(source["data"]) ?: asMap(source["param"]) ?: asMap(source["params"]))
        ?.takeIf { it.hasFilterResultKeys() }

    return nested ?: source
}

private fun Map<String, Any?>.hasFilterResultKeys(): Boolean {
    return FILTER_RESULT_KEYS.any { containsKey(it) }
}

private fun String.normalizeDefault(default: String, vararg defaults: String): String {
    val source = trim()
    // For example, " 不限 " becomes the default, while "手动" is kept trimmed.
    return if (source.isBlank() || defaults.any { it == source }) default else source
}
