/*
 * Holds a width and height, each defaulting to 150.0, visible only inside this module.
 */
package cn.valrorio.book.pages.book.car.detection.details

internal data class PartWh(
    val width: Double = 150.0,
    val height: Double = 150.0
)
