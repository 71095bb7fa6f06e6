/*
 * Holds longitude and latitude as doubles, both defaulting to 0.0.
 */
package cn.valrorio.common.models

data class ShopLocationPoint(
    val lng: Double = 0.0,
    val lat: Double = 0.0
)
