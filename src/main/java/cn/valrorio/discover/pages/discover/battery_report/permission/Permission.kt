package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger

private const val BOOKS_ROUTE = "pages/discover/books/books/books"
private val BatteryRed = Color(0xFFC40000)
private val logger = Logger("BatteryPermission")

// Page entry points that wrap the shared permission screen and supply default callbacks.
@Composable
fun DiscoverBatteryReportPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, queryParams: Map<String, Any>) -> Unit = { _, _ -> }
) {
    // With the default callbacks, back presses and navigation requests are silently dropped, so
    // callers that need either must pass their own.
    BatteryReportPermissionScreen(
        params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Forwards the same arguments as DiscoverBatteryReportPermissionPage, so this entry point shows an
 * identical screen.
 */
@Composable
fun BatteryReportPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, queryParams: Map<String, Any>) -> Unit = { _, _ -> }
) {
    BatteryReportPermissionScreen(
        params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Also identical; params passes through unchanged, so an empty map reaches the screen as is.
 */
@Composable
fun PermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, queryParams: Map<String, Any>) -> Unit = { _, _ -> }
) {
    BatteryReportPermissionScreen(
        params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
