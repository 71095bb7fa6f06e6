/*
 * Holds an optional report state and an optional error message, both null by default.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

internal data class ReportParseResult(
    val state: ReportState? = null,
    val errorMessage: String? = null,
)
