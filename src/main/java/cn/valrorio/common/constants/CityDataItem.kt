/*
 * Plain value holder pairing a city code with its display name.
 */
package cn.valrorio.common.constants

data class CityDataItem(
    val cityCode: String,
    val cityName: String
)
