/*
 * Holds brandSeries and model as two separate strings, each empty by default.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarSystemParamParts(
    val brandSeries: String = "",
    val model: String = ""
)
