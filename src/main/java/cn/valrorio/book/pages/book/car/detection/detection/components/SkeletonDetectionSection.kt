/*
 * Data class that holds a single status string, which stays empty unless one is given.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

data class SkeletonDetectionSection(
    val status: String = "",
)
