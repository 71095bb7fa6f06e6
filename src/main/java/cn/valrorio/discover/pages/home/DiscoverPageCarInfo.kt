/*
 * Immutable car description made of four strings, each empty by default.
 */
package cn.valrorio.discover.pages.home

data class DiscoverPageCarInfo(
    val carId: String = "",
    val carSystem: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
)
