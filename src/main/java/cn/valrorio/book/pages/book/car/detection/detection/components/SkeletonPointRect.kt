/*
 * Matches InteriorPointRect field for field, but as a distinct data class type the two never
 * compare equal.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

internal data class SkeletonPointRect(
    val left: Double = 0.0,
    val top: Double = 0.0,
    val width: Double = 18.0,
    val height: Double = 18.0
)
