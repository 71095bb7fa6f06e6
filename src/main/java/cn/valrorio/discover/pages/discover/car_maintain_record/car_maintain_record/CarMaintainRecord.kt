package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger

private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val RECORDS_ROUTE = "pages/discover/report_records/report_records"
private const val DETAILS_ROUTE = "pages/discover/car_maintain_record/details/details"
private const val EXAMPLE_ROUTE = "pages/discover/car_maintain_record/example/example"
private const val SETTING_ROUTE = "pages/payment/maintain-record/maintainRecord"
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"

/**
 * These colours are ARGB values. The leading FF makes them fully opaque.
 */
private val MaintainRecordRed = Color(0xFFC40000)
private val MaintainRecordOrange = Color(0xFFF68B00)

private val logger = Logger("CarMaintainRecord")

/**
 * 车辆保养记录页面入口，将 [params]、[onBack] 与 [onNavigate] 原样转交给 [CarMaintainRecordScreen]。
 */
@Composable
fun DiscoverCarMaintainRecordPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CarMaintainRecordScreen(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

// ==================== 入口函数 ====================

@Composable
fun DiscoverCarMaintainRecordCarMaintainRecordPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Arguments are passed by position, so they must stay in the order params, onBack, onNavigate.
    // Every entry function here renders the same screen.
    CarMaintainRecordScreen(params, onBack, onNavigate)
}

@Composable
fun DiscoverCarMaintainRecordCarMaintainRecordCarMaintainRecordPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CarMaintainRecordScreen(params, onBack, onNavigate)
}

/**
 * If called with all defaults, the screen gets an empty params map, and the back and navigate
 * actions do nothing.
 */
@Composable
fun CarMaintainRecordPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CarMaintainRecordScreen(params, onBack, onNavigate)
}
