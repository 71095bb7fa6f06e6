/*
 * Immutable car entry of seven strings, descriptive fields and three ids, each defaulting to
 * empty.
 */
package cn.valrorio.discover.pages.discover.vin_filter

data class VinFilterCarItem(
    val carSystem: String = "",
    val price: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val brandId: String = "",
    val cheXiId: String = "",
    val cheXingId: String = ""
)
