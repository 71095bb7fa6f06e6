/*
 * Pairs a status string with its detection items; both default to empty.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

data class CompareSection(
    val status: String = "",
    val items: List<CompareDetectItem> = emptyList()
)
