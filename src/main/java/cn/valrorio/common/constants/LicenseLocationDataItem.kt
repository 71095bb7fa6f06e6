/*
 * Plain holder of district, province, licencePlate and city strings, all non-null.
 */
package cn.valrorio.common.constants

data class LicenseLocationDataItem(
    val district: String,
    val province: String,
    val licencePlate: String,
    val city: String,
)
