/*
 * Pairs a type with a name, both defaulting to fixed non-empty strings.
 */
package cn.valrorio.book.pages.book.car.detection.detection

data class DetectionStatusTarget(
    val type: String = "外观",
    val name: String = "前机盖",
)
