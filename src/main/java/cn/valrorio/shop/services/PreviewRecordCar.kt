/*
 * Holds a car's first image and system, both empty strings by default.
 */
package cn.valrorio.shop.services

data class PreviewRecordCar(
    val firstImg: String = "",
    val carSystem: String = "",
)
