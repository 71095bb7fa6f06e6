/*
 * Map center given as longitude and latitude, with an optional zoom that defaults to null.
 */
package cn.valrorio.common.components

data class TiandiMapCenterOption(
    val lon: Double,
    val lat: Double,
    val zoom: Int? = null,
)
