/*
 * String identifiers plus a left/top/width/height box, the same fields as the interior config,
 * every one required.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

internal data class DetectionSkeletonPartConfig(
    val key: String,
    val sprite: String,
    val statusName: String,
    val clickName: String,
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double
)
