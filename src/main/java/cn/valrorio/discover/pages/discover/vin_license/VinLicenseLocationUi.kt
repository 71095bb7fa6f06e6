/*
 * Province and city of a licence location, kept as plain strings.
 */
package cn.valrorio.discover.pages.discover.vin_license

/**
 * Both fields default to empty strings.
 */
data class VinLicenseLocationUi(
    val province: String = "",
    val city: String = "",
)
