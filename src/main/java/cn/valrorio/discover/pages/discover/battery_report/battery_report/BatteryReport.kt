package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger

private const val SETTING_ROUTE = "pages/payment/battery/battery"
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private const val RECORDS_ROUTE = "pages/discover/report_records/report_records"
private const val EXAMPLE_ROUTE = "pages/discover/battery_report/example/example"
private const val DETAILS_ROUTE = "pages/discover/battery_report/details/details"

private val BatteryRed = Color(0xFFC40000)
private val BatteryOrange = Color(0xFFF68B00)
private val BatteryGreen = Color(0xFF279F45)
private val BatteryWhite = Color.White
/**
 * ARGB with alpha 0x80 (128 of 255), so this is black at about 50% opacity. The other colors use
 * alpha 0xFF and are fully opaque.
 */
private val OverlayBlack = Color(0x80000000)

private val logger = Logger("DiscoverBatteryReport")

// Public page entry points; each one forwards to the shared battery report screen.
@Composable
fun DiscoverBatteryReportBatteryReportPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // With the defaults, the page can be called with no arguments: params is empty, and back and
    // navigation requests do nothing.
    BatteryReportScreen(params, onBack, onNavigate)
}

/**
 * Same parameters and defaults as the other entry points. A change to BatteryReportScreen's
 * parameters must be mirrored in all three.
 */
@Composable
fun DiscoverBatteryReportBatteryReportBatteryReportPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BatteryReportScreen(params, onBack, onNavigate)
}

@Composable
fun BatteryReportPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BatteryReportScreen(params, onBack, onNavigate)
}
