/*
 * Holds one named group of parameter items, empty by default.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarParamGroup(
    val name: String = "",
    val contents: List<CarParamItem> = emptyList()
)
