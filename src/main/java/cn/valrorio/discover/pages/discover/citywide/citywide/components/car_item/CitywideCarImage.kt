/*
 * Holds a single image string for a car item, empty by default.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item

data class CitywideCarImage(
    val first: String = ""
)
