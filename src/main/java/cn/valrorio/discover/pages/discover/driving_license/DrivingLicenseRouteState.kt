/*
 * Route state that bundles status, image, event and action strings with nested info and location;
 * status starts as success.
 */
package cn.valrorio.discover.pages.discover.driving_license

internal data class DrivingLicenseRouteState(
    val status: String = "success",
    val img: String = "",
    val event: String = "",
    val action: String = "",
    val info: DrivingLicenseInfoUi = DrivingLicenseInfoUi(),
    val location: DrivingLicenseLocationUi = DrivingLicenseLocationUi(),
)
