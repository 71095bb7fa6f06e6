package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger

private val logger = Logger("DrivingLicense")

private const val STATUS_SUCCESS = "success"
private const val STATUS_FAIL = "fail"

/**
 * Colors are ARGB longs; the leading FF makes each fully opaque.
 */
private val DrivingLicenseRed = Color(0xFFC40000)
private val DrivingLicenseOrange = Color(0xFFF68B00)
private val VinGreen = Color(0xFF00C400)

private const val CAR_DETAILS_ROUTE = "pages/discover/car_details/car_details"
private const val CAR_MAINTAIN_ROUTE = "pages/discover/car_maintain/car_maintain/car_maintain"
private const val CREATE_CAR_ROUTE = "pages/book/car/create/create"
private const val LOCATION_ROUTE = "pages/common/location/location"

// Discover entry point; forwards its arguments to the driving-license page.
@Composable
fun DiscoverDrivingLicensePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // With the defaults, the page gets an empty map and no-op callbacks, so back and navigation
    // requests are silently dropped.
    DrivingLicensePage(params = params, onBack = onBack, onNavigate = onNavigate)
}
