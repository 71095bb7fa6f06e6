package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger

// VIN码报错页面

private val logger = Logger("DiscoverVinError")

private const val TAG = "[DiscoverVinError]"
private const val MAX_IMAGE_COUNT = 5
private const val CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"
private const val ERROR_INFO_ROUTE = "pages/discover/vin_error/error_info"

/**
 * VIN error page entry; delegates to [DiscoverVinErrorVinErrorPage].
 */
@Composable
fun VinErrorVinErrorPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverVinErrorVinErrorPage(params, onBack, onNavigate)
}

/**
 * Every entry point shares the same defaults, so a caller passing nothing gets an empty params map
 * and no-op back and navigate callbacks.
 */
@Composable
fun DiscoverVinErrorPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverVinErrorVinErrorPage(params, onBack, onNavigate)
}

/**
 * All page entry points in this file route through here, so any change to what reaches
 * VinErrorScreen belongs in this one place.
 */
@Composable
fun DiscoverVinErrorVinErrorPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    VinErrorScreen(params, onBack, onNavigate)
}

@Composable
fun VinErrorPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverVinErrorVinErrorPage(params, onBack, onNavigate)
}
