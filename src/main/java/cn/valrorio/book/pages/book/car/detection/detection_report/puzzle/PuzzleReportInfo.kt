/*
 * Holds a report's token, number, type, detection person fields and date, a bill, and three lists
 * of sections; fields default to empty, zero or a bill built with no arguments.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

data class PuzzleReportInfo(
    val token: String = "",
    val number: String = "",
    val type: String = "",
    val detectionPersonId: Long = 0,
    val detectionPerson: String = "",
    val detectionIdentity: String = "",
    val detectionDate: String = "",
    val bill: PuzzleReportBill = PuzzleReportBill(),
    val skeleton: List<PuzzleReportSection> = emptyList(),
    val water: List<PuzzleReportSection> = emptyList(),
    val fire: List<PuzzleReportSection> = emptyList()
)
