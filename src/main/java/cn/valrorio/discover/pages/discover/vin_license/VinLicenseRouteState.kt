/*
 * Route state for the licence page: the status, image, event and action strings, plus nested info
 * and location values.
 */
package cn.valrorio.discover.pages.discover.vin_license

/**
 * Status starts as "success", and the nested objects start blank.
 */
data class VinLicenseRouteState(
    val status: String = "success",
    val img: String = "",
    val event: String = "",
    val action: String = "",
    val info: VinLicenseInfoUi = VinLicenseInfoUi(),
    val location: VinLicenseLocationUi = VinLicenseLocationUi(),
)
