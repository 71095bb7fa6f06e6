/*
 * Immutable holder of string identifiers and a left/top/width/height box, all required with no
 * defaults.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

internal data class DetectionInteriorPartConfig(
    val key: String,
    val sprite: String,
    val statusName: String,
    val clickName: String,
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double
)
