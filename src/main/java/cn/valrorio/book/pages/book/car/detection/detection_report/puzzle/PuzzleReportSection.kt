/*
 * Pairs a status string with its list of sub-items; both default to empty.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

data class PuzzleReportSection(
    val status: String = "",
    val items: List<PuzzleReportSubItem> = emptyList()
)
