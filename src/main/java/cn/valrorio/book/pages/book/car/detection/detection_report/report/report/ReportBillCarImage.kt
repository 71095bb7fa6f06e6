/*
 * Wraps the bill's single image string, first, which is empty by default.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

data class ReportBillCarImage(val first: String = "") {
}
