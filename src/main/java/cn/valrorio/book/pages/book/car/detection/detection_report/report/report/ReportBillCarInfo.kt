/*
 * Groups the three car strings nested under carInfo, each empty by default.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

data class ReportBillCarInfo(
    val pinpai: String = "",
    val chexi: String = "",
    val chexing: String = ""
) {
}
