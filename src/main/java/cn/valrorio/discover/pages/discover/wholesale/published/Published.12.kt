package cn.valrorio.discover.pages.discover.wholesale.published

import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import org.json.JSONObject

// Keys that mark a map as a filter result coming back from the filter route.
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
    "fuel",
)

// Resets the filter shown by the chip with the given label to its default value.
private fun PublishedParam.removeSelected(type: String): PublishedParam {
    // An unknown label returns the param unchanged.
    return when (type) {
        "价格" -> copy(priceRate = "不限")
        "内饰" -> copy(innerColor = emptyList())
        "外观" -> copy(outColor = emptyList())
        "排量" -> copy(displacement = "不限")
        "类型" -> copy(cartype = emptyList())
        "车龄" -> copy(carAge = "全部")
        "公里数" -> copy(vehicleMileage = "不限")
        "变速箱" -> copy(gearbox = "全部")
        "座位数" -> copy(zuowei = emptyList())
        "排放标准" -> copy(environmentalStandard = emptyList())
        "燃料类型" -> copy(fuel = emptyList())
        "车辆品牌" -> copy(brands = emptyList())
        "驱动方式" -> copy(driveMode = emptyList())
        else -> this
    }
}

private fun PublishedParam.clearSelected(): PublishedParam {
    return copy(
        brands = emptyList(),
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
    )
}

private fun Any?.toFilterResult(): PublishedFilterResult {
    val map = asFilterResultSource()
    // Arguments are positional, so their order must match PublishedFilterResult's parameters.
    return PublishedFilterResult(
        map["location"].routeText(),
        map.routeBrandList(),
        map["cartype"].routeStringList(),
        map["priceRate"].routeText("不限"),
        map["gearbox"].routeText("全部").normalizeDefault("全部", "全部", "不限"),
        map["outColor"].routeStringList(),
        map["innerColor"].routeStringList(),
        map["carAge"].routeText("全部"),
        map["environmentalStandard"].routeStringList(),
        map["vehicleMileage"].routeText("不限"),
        map["driveMode"].routeStringList(),
        map["zuowei"].routeStringList(),
        map["displacement"].routeText("不限"),
        map["fuel"].routeStringList(),
    )
}

// Brands are read from "brands", then "brand", then from a nested "param" map.
private fun Map<String, Any?>.routeBrandList(): List<PublishedBrandItem> {
    // An empty or all-blank "brands" list falls through to "brand".
    val brands = asListValue(this["brands"]).mapNotNull { asMap(it) }.normalizeBrandList()
    if (brands.isNotEmpty()) {
        return brands
    }
    val brand = asListValue(this["brand"]).mapNotNull { asMap(it) }.normalizeBrandList()
    if (brand.isNotEmpty()) {
        return brand
    }
    // Each "param" level checks "brands" then "brand" again; recursion ends when no "param" map is
    // present.
    return asMap(this["param"])?.routeBrandList() ?: emptyList()
}

// Uses the map itself when it carries filter keys, otherwise a nested "filter", "data",
// "param" or "params" map that does.
private fun Any?.asFilterResultSource(): Map<String, Any?> {
    // Non-map input becomes an empty map, so every field takes its default.
    val map = asMap(this) ?: emptyMap()
    if (!map.hasFilterResultKeys()) {
        val nested = asMap(map["filter"])
            ?: asMap(map["data"])
            ?: asMap(map["param"])
            ?: asMap(map["params"])
        // Only the first non-null nested map is tried; if it lacks filter keys, the outer map is
        // returned rather than the next candidate.
        nested?.takeIf { it.hasFilterResultKeys() }?.let { return it }
    }
    return map
}

private fun Map<String, Any?>.hasFilterResultKeys(): Boolean {
    return FILTER_RESULT_KEYS.any { containsKey(it) }
}

// Blank text and any of the given aliases fall back to the default value.
private fun String.normalizeDefault(defaultValue: String, vararg defaults: String): String {
    // For gearbox, "  不限 " trims to "不限" and becomes "全部", as does a blank value.
    val text = trim()
    if (text.isBlank()) {
        return defaultValue
    }
    if (defaults.any { it == text }) {
        return defaultValue
    }
    return text
}

private fun List<Map<String, Any?>>.normalizeBrandList(): List<PublishedBrandItem> {
    return mapNotNull { map ->
        val brand = map.pickText("brand", "brandName", "pinpai")
        val series = map.pickText("series", "seriesName", "chexi")
        val seriesId = map.pickText("carSeriesId", "chexiId")
        val brandId = map.pickText("carBrandId", "pinpaiId")
        // An entry is kept if any one of the four fields is non-blank; ids may be empty strings.
        if (brand.isBlank() && series.isBlank() && seriesId.isBlank() && brandId.isBlank()) {
            null
        } else {
            PublishedBrandItem(seriesId, brandId, brand, series)
        }
    }
}

// Returns the first non-blank value among the given keys.
private fun Map<String, Any?>.pickText(vararg keys: String): String {
    for (key in keys) {
        val text = this[key].routeText()
        if (text.isNotBlank()) {
            return text
        }
    }
    return ""
}

private fun Any?.routeStringList(): List<String> {
    // Blank items are dropped; order of the rest is kept.
    return asListValue(this).mapNotNull { item ->
        item.routeText().takeIf { it.isNotBlank() }
    }
}

private fun Any?.routeText(defaultValue: String = ""): String {
    return when {
        this == null -> defaultValue
        this is String -> trim().ifEmpty { defaultValue }
        // Numbers and booleans are stringified as is and never take the default, so 0 or false
        // stays "0" or "false".
        this is Number || this is Boolean -> toString()
        // JSONObject.NULL is a non-null sentinel, so the null check misses it; it gets the default
        // here instead of reaching asString.
        this == JSONObject.NULL -> defaultValue
        else -> asString(this).trim().ifEmpty { defaultValue }
    }
}
