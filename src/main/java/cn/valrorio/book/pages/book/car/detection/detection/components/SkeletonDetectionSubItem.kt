/*
 * Pairs a name and status with x and y coordinates, which are each -100.0 unless given.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

data class SkeletonDetectionSubItem(
    val name: String = "",
    val status: String = "",
    val x: Double = -100.0,
    val y: Double = -100.0,
)
