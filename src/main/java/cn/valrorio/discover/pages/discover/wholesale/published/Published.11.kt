package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.wholesaleService

@Composable
private fun PressableRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // remember keeps one source across recompositions, so the pressed state is read from the same
    // source the clickable reports to.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = modifier
            .background(
                color = colorResource(
                    id = if (pressed) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

private suspend fun requestPublishedCars(param: PublishedParam): PublishedCarsResponse {
    // Trimming means a whitespace-only search still goes to the non-search endpoint, where the
    // untrimmed text is sent as "search".
    val useSearch = param.search.trim().isNotEmpty()
    val endpoint = if (useSearch) "wholesale/search/publishedCars" else "wholesale/get/publishedCars"
    // The search endpoint gets only six keys, so brand, colour and other filters are not applied
    // while a search term is set.
    val requestMap = if (useSearch) {
        param.toSearchApiRequestMap()
    } else {
        param.toApiRequestMap()
    }
    val raw = httpManager.post(endpoint, requestMap)
    // The payload may be wrapped in up to two "data" levels
    val root1 = asMap(raw["data"]) ?: raw
    // Unwraps at most two levels. For {"data":{"data":{"cars":[…]}}} root is the inner map; with
    // no "data" map the raw response is used.
    val root = asMap(root1["data"]) ?: root1

    val cars = asRecordList(root["cars"])
    // Null when "condition" is missing or not a map.
    val condition = asMap(root["condition"])?.toPublishedCondition()
    // A top-level "isLastPage" wins over the one inside "condition". A key that is present always
    // picks its branch, even with a null value. With neither key the result is null.
    val isLastPage = when {
        root.containsKey("isLastPage") -> asBoolean(root["isLastPage"])
        asMap(root["condition"])?.containsKey("isLastPage") == true -> {
            asBoolean(asMap(root["condition"])?.get("isLastPage"))
        }
        else -> null
    }

    return PublishedCarsResponse(
        cars = cars,
        condition = condition,
        isLastPage = isLastPage
    )
}

private fun defaultPublishedParam(): PublishedParam {
    return PublishedParam(
        location = wholesaleService.getLocation()
    )
}

private fun PublishedParam.toApiRequestMap(): Map<String, Any> {
    return mapOf(
        "userId" to userId,
        "brand" to brand.map { it.toRequestMap() },
        "gearbox" to gearbox,
        "outColor" to outColor,
        "innerColor" to innerColor,
        "displacement" to displacement,
        "carAge" to carAge,
        "environmentalStandard" to environmentalStandard,
        "fuel" to fuel,
        "driveMode" to driveMode,
        "zuowei" to zuowei,
        "vehicleMileage" to vehicleMileage,
        "priceRate" to priceRate,
        "cartype" to cartype,
        "type" to type,
        "location" to location,
        "currentPage" to pageIndex,
        "pageSize" to pageSize,
        "search" to search
    )
}

private fun PublishedParam.toSearchApiRequestMap(): Map<String, Any> {
    return mapOf(
        "userId" to userId,
        "search" to search,
        "type" to type,
        "location" to location,
        "currentPage" to pageIndex,
        "pageSize" to pageSize
    )
}

/**
 * Filter params are exactly the full request map, including paging and search.
 */
private fun PublishedParam.toFilterParamMap(): Map<String, Any> {
    return this.toApiRequestMap()
}

private fun PublishedCondition.toRequestMap(): Map<String, Any> {
    return mapOf(
        "priceRate" to priceRate,
        "environmentalStandard" to environmentalStandard,
        "isLastPage" to isLastPage
    )
}

private fun Map<String, Any?>.toPublishedCondition(): PublishedCondition {
    return PublishedCondition(
        priceRate = routeStringList(this["priceRate"]).ifEmpty { PublishedCondition().priceRate },
        environmentalStandard = routeStringList(this["environmentalStandard"]),
        isLastPage = asBoolean(this["isLastPage"])
    )
}

/**
 * Chip order follows this fixed sequence. "不限" and "全部" count as no selection and are skipped, as
 * are blank values and empty lists.
 */
private fun selectedItems(param: PublishedParam): List<PublishedSelectedItem> {
    val items = mutableListOf<PublishedSelectedItem>()
    if (param.brand.isNotEmpty()) {
        items.add(PublishedSelectedItem("车辆品牌", param.brand.joinToString(" ") { it.name }))
    }
    if (param.cartype.isNotEmpty()) {
        items.add(PublishedSelectedItem("类型", param.cartype.joinToString(" ")))
    }
    if (param.priceRate != "不限" && param.priceRate.isNotBlank()) {
        items.add(PublishedSelectedItem("价格", param.priceRate))
    }
    // gearbox is the only field that treats both "全部" and "不限" as unset.
    if (param.gearbox != "全部" && param.gearbox != "不限" && param.gearbox.isNotBlank()) {
        items.add(PublishedSelectedItem("变速箱", param.gearbox))
    }
    if (param.outColor.isNotEmpty()) {
        items.add(PublishedSelectedItem("外观", param.outColor.joinToString(" ")))
    }
    if (param.innerColor.isNotEmpty()) {
        items.add(PublishedSelectedItem("内饰", param.innerColor.joinToString(" ")))
    }
    if (param.carAge != "全部" && param.carAge.isNotBlank()) {
        items.add(PublishedSelectedItem("车龄", param.carAge))
    }
    if (param.displacement != "不限" && param.displacement.isNotBlank()) {
        items.add(PublishedSelectedItem("排量", param.displacement))
    }
    if (param.fuel.isNotEmpty()) {
        items.add(PublishedSelectedItem("燃料类型", param.fuel.joinToString(" ")))
    }
    if (param.environmentalStandard.isNotEmpty()) {
        items.add(PublishedSelectedItem("排放标准", param.environmentalStandard.joinToString(" ")))
    }
    if (param.vehicleMileage != "不限" && param.vehicleMileage.isNotBlank()) {
        items.add(PublishedSelectedItem("公里数", param.vehicleMileage))
    }
    if (param.driveMode.isNotEmpty()) {
        items.add(PublishedSelectedItem("驱动方式", param.driveMode.joinToString(" ")))
    }
    if (param.zuowei.isNotEmpty()) {
        items.add(PublishedSelectedItem("座位数", param.zuowei.joinToString(" ")))
    }
    return items
}
