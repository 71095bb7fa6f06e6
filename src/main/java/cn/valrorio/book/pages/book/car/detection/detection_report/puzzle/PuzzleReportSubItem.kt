/*
 * A named entry with its own status string; both default to empty.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

data class PuzzleReportSubItem(
    val name: String = "",
    val status: String = ""
)
