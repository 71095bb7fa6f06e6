package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"

private const val ROUTE_SHARE_SELECTOR = "pages/book/common/muti_selector/muti_selector"

private const val MAX_IMAGE_COUNT = 30

private val logger = Logger("BookCarBatteryReportOld")

/**
 * Defaults let a caller pass nothing: params is then empty and both callbacks do nothing when
 * invoked.
 */
@Composable
fun BatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // All three entry points in this file forward their arguments unchanged to the same page, so
    // they differ only in name.
    BookCarBatteryReportOldBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarBatteryReportOldBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarBatteryReportOldBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BatteryReport(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarBatteryReportOldBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
