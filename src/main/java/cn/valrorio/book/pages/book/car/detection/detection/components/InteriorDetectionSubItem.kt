/*
 * Mirrors the facade sub item's fields and defaults, yet as a distinct data class never equals
 * one.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

data class InteriorDetectionSubItem(
    val name: String = "",
    val status: String = "",
    val x: Double = -100.0,
    val y: Double = -100.0
)
