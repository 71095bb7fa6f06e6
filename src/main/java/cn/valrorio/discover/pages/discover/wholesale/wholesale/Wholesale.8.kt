package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.ThemeUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList

private val logger = Logger("WholesalePage")

@Composable
private fun PressableRow(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered so the pressed state survives recomposition and feeds the background swap.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val background = if (isPressed) {
        wholesalePressedColor()
    } else {
        wholesaleThemeColor("#FFFFFF")
    }
    Row(
        modifier = modifier
            .then(
                if (shape == null) {
                    Modifier.background(background)
                } else {
                    Modifier.background(background, shape)
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(contentPadding),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
private fun wholesaleThemeColor(hex: String): Color {
    // Collected as state so the colour recomposes when dark mode toggles.
    val isDark by displayService.isDarkMode().collectAsState()
    return ThemeUtil.getComposeColor(hex, isDark)
}

@Composable
private fun wholesalePressedColor(): Color {
    val isDark by displayService.isDarkMode().collectAsState()
    return ThemeUtil.getPressedComposeColor(isDark)
}

private suspend fun requestWholesaleCars(param: WholesaleParam): WholesaleCarsResponse {
    // A search text of only whitespace counts as empty and falls back to the plain listing
    // endpoint.
    val path = if (param.search.trim().isNotEmpty()) {
        "wholesale/search/cars"
    } else {
        "wholesale/get/cars"
    }
    val response = httpManager.post(path, param.toApiRequestMap())
    // The payload may be wrapped in up to two "data" layers.
    val root = asMap(response["data"]) ?: response
    val data = asMap(root["data"]) ?: root
    return WholesaleCarsResponse(
        cars = asRecordList(data["cars"]),
        condition = asMap(data["condition"])?.toWholesaleCondition(),
        isLastPage = when {
            // The top-level isLastPage wins over the one inside condition; null when neither
            // carries the key, so callers can tell "unknown" from false.
            data.containsKey("isLastPage") -> asBoolean(data["isLastPage"])
            asMap(data["condition"])?.containsKey("isLastPage") == true -> asBoolean(asMap(data["condition"])?.get("isLastPage"))
            else -> null
        }
    )
}

private suspend fun requestPublishedCarsCount(userId: Long): Int {
    return try {
        // Only one record is asked for, so the size returned says whether any published car exists
        // (0 or 1 if the server honours pageSize), not a total.
        val response = httpManager.post(
            "wholesale/get/publishedCars",
            mapOf("userId" to userId, "currentPage" to 1L, "pageIndex" to 1L, "pageSize" to 1L)
        )
        // Same one-or-two-layer "data" unwrapping as the car list request.
        val data = asMap(response["data"]) ?: response
        asRecordList((asMap(data["data"]) ?: data)["cars"]).size
    } catch (error: Exception) {
        logger.error("[WholesalePage] getPublishedCarsCount failed", error.message)
        0
    }
}

private fun defaultWholesaleParam(): WholesaleParam = WholesaleParam()

/**
 * pageIndex is sent under both currentPage and pageIndex keys.
 */
private fun WholesaleParam.toApiRequestMap(): Map<String, Any?> = mapOf(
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
    "pageIndex" to pageIndex,
    "pageSize" to pageSize,
    "search" to search,
    "carport" to carport,
    "sort" to sort,
    "markets" to markets
)

/**
 * Filters are sent with exactly the request fields, paging and search included.
 */
private fun WholesaleParam.toFilterParamMap(): Map<String, Any?> = toApiRequestMap()

private fun WholesaleCondition.toRequestMap(): Map<String, Any?> = mapOf(
    "priceRate" to priceRate,
    "environmentalStandard" to environmentalStandard,
    "isLastPage" to isLastPage
)
