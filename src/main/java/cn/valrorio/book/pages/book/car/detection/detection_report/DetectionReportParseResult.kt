/*
 * Holds either a parsed page state or an error message, both nullable.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportParseResult(
    val state: DetectionReportPageState? = null,
    val errorMessage: String? = null,
)
