/*
 * Groups a link, title, summary, image URL and show-items flag, which default to empty or false.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

internal data class ReportShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val showItems: Boolean = false,
)
