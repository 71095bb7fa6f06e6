package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger

private val BoundGreen = Color(0xFF279F45)
private val logger = Logger("WholesaleInfoPage")

private const val DEFAULT_FROM = "全国批发"
private const val PUBLISH_MODE = "发布"
private const val WHOLESALE_INFO_UPDATED_EVENT = "wholesale.info.updated"
private const val EDIT_CAR_ROUTE = "pages/book/car/create/create"
private const val DETAILS_ROUTE = "pages/discover/wholesale/details/details"
private const val MAINTENANCE_ROUTE = "pages/book/car/maintenance/maintenance"
private const val DETECTION_REPORT_ROUTE = "pages/book/car/detection/detection_report/detection_report"
private const val BATTERY_REPORT_ROUTE = "pages/book/car/battery_report/battery_report"
private const val CLAIM_SETTLEMENT_ROUTE = "pages/book/car/claim_settlement/claim_settlement"

/** 批发车辆信息 — 入口函数 */
@Composable
fun DiscoverWholesaleWholesaleInfoPage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
  // All entry names end here, so WholesaleInfoScreen is the single receiver of params, onBack and
  // onNavigate. If a caller omits them, params is empty and back and navigation do nothing.
  WholesaleInfoScreen(params, onBack, onNavigate)
}

/**
 * Alias that forwards unchanged, so this name renders the same screen with the same defaults.
 */
@Composable
fun DiscoverWholesaleWholesaleInfoWholesaleInfoPage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
  DiscoverWholesaleWholesaleInfoPage(params, onBack, onNavigate)
}

/**
 * Alias with the same forwarding as above.
 */
@Composable
fun WholesaleInfoPage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
  DiscoverWholesaleWholesaleInfoPage(params, onBack, onNavigate)
}

/**
 * Alias with the same forwarding as above.
 */
@Composable
fun WholesaleInfo(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
  DiscoverWholesaleWholesaleInfoPage(params, onBack, onNavigate)
}
