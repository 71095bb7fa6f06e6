/*
 * Pairs brand-series text with model text, each defaulting to an empty string.
 */
package cn.valrorio.book.pages.book.car.car_details

internal data class CarSystemParamParts(
    val brandSeries: String = "",
    val model: String = ""
)
