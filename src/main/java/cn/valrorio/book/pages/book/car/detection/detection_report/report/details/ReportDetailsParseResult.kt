/*
 * Carries either a parsed ReportDetailsState or an error message; both default to null.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.details

internal data class ReportDetailsParseResult(
    val state: ReportDetailsState? = null,
    val errorMessage: String? = null
)
