/*
 * A tab with a name and a default poster image URL.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

data class PuzzleTabItem(
    val name: String = "",
    val url: String = ""
)
