/*
 * Width and height pair, each defaulting to 0.0 when omitted.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

internal data class DetectionPartWH(
    val width: Double = 0.0,
    val height: Double = 0.0
)
