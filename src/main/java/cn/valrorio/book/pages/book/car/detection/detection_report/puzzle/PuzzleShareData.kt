/*
 * Holds a share link, title, summary and image URL plus a showItems flag, defaulting to empty
 * strings and false.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

data class PuzzleShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val showItems: Boolean = false
)
