package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import cn.valrorio.common.services.userService
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.toRequestMap
import org.json.JSONArray
import org.json.JSONObject

private fun buildMatchParam(customer: Map<String, Any?>): CitywideCarParam {
    val startPrice = routeText(customer["startPrice"])
    val endPrice = routeText(customer["endPrice"])
    // Both bounds are required; a single bound gives "不限" rather than an open range. For example,
    // 5 and 10 give "5-10万".
    val priceRate = if (startPrice.isNotBlank() && endPrice.isNotBlank()) {
        "$startPrice-${endPrice}万"
    } else {
        "不限"
    }
    val raw = routeText(customer["carAge"])
    val carAge = when {
        raw.isBlank() || raw == "不限车龄" -> "全部"
        raw == "自定义车龄范围" -> {
            val start = routeText(customer["startAge"])
            val end = routeText(customer["endAge"])
            // A half-filled custom range falls back to "全部"; ages 1 and 3 give "1-3年".
            if (start.isNotBlank() && end.isNotBlank()) "$start-$end年" else "全部"
        }
        // A custom registration date has no age form here, so it matches every age.
        raw == "自定义上牌日期" -> "全部"
        else -> raw
    }
    // Paging and the remaining filters are fixed, so matchKey compares only customer-derived
    // fields.
    return CitywideCarParam(
        userId = userService.getRuntimeUserId(),
        rangeScope = "全国",
        brand = asListValue(customer["carBrands"]).mapNotNull { asMap(it) }.normalizeBrandList(),
        priceRate = priceRate,
        carAge = carAge,
        cartype = customer["carTypes"].routeStringList(),
        outColor = customer["outColors"].routeStringList(),
        innerColor = customer["innerColors"].routeStringList(),
        shang = "全部",
        zhu = "不限",
        zhuLx = "不限",
        drivingType = emptyList(),
        dl = emptyList(),
        jqx = emptyList(),
        rdj = emptyList(),
        pageNo = 1,
        pageSize = 10,
        orderBy = "",
        type = "车源"
    )
}

// Serializes only the match criteria, leaving out paging and fixed fields.
private fun CitywideCarParam.matchKey(): String =
    JSONObject(
        mapOf(
            "brand" to brand.map { it.toRequestMap() },
            "priceRate" to priceRate,
            "carAge" to carAge,
            "cartype" to JSONArray(cartype),
            "outColor" to JSONArray(outColor),
            "innerColor" to JSONArray(innerColor)
        )
    ).toString()
