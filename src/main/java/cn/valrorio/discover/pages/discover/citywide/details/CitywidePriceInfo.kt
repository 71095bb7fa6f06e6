/*
 * Three price amounts held as Doubles, each defaulting to 0.0.
 */
package cn.valrorio.discover.pages.discover.citywide.details

data class CitywidePriceInfo(
    val newCarPrice: Double = 0.0,
    val zhidaojia: Double = 0.0,
    val carTax: Double = 0.0
)
