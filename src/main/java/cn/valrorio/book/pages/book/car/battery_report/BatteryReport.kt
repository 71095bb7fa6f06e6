package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private val logger = Logger("BookCarBatteryReport")
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val ROUTE_SHARE_SELECTOR = "pages/book/common/muti_selector/muti_selector"
private const val WX_SCENE_SESSION = 0
private const val WX_SCENE_TIMELINE = 1
private const val MAX_IMAGE_COUNT = 30


/**
 * The defaults let this open with no arguments: an empty params map, and back and navigate
 * callbacks that do nothing.
 */
@Composable
fun BatteryReport(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // All three entry points forward their arguments unchanged to the same page, so behaviour
    // changes belong in that page rather than in these wrappers.
    BookCarBatteryReportBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same arguments and defaults as BatteryReport; only the name differs.
 */
@Composable
fun CarBatteryReportBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarBatteryReportBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same arguments and defaults as BatteryReport; only the name differs.
 */
@Composable
fun BatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarBatteryReportBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
