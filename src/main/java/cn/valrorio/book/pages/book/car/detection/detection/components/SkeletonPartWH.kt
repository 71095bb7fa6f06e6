/*
 * Same fields and defaults as InteriorPartWH, but as a separate data class type its values never
 * equal InteriorPartWH values.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

internal data class SkeletonPartWH(
    val width: Double = 150.0,   // 缺省宽 150
    val height: Double = 150.0   // 缺省高 150
)
