package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.core.utils.Logger

private val PublishRed = Color(0xFFC40000)

private val logger = Logger("DiscoverMarketPublish")

/** 车龄选项配置 */
private val CarAgeOptions: List<Any> = listOf("不限", "自定义上牌日期")

/**
 * The "yyyy-MM" format means the licence date is picked only to the month, with no day.
 */
private val LicenceDateTypeConfig: List<DatePickerBothDateTypeConfig> = listOf(
    DatePickerBothDateTypeConfig("上牌日期", "yyyy-MM")
)

/** 提车天数选项配置 (30天 到 1天) */
private val DaysOptions: List<Any> = (30 downTo 1).map { day ->
    SelectSingleOptionInputItem("${day}天", day)
}

/** 子路由键名 */
private const val CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"
/**
 * Same text as the label in LicenceDateTypeConfig, so change both together.
 */
private const val LICENCE_DATE_TYPE = "上牌日期"
private const val LOCATION_ROUTE = "pages/common/location/location"
private const val MUTI_SELECTOR_ROUTE = "pages/book/common/muti_selector/muti_selector"

/**
 * 市场发布页 入口。
 */
@Composable
fun DiscoverMarketPublishPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    PublishScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 市场发布页 入口（与 DiscoverMarketPublishPage 共用同一份实现）。
 */
@Composable
fun MarketPublishPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Makes the same call as DiscoverMarketPublishPage, so either name opens the same screen with
    // the same params and callbacks.
    PublishScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}
