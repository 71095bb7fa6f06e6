/*
 * Immutable holder of string identifiers, a left/top/width/height box, a point width reference and
 * a show-point flag.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

internal data class DetectionFacadePartConfig(
    val key: String,
    val sprite: String,
    val partName: String,
    val clickName: String,
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val pointWidthRef: Double,
    val canShowPoint: Boolean
)
