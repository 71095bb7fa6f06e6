/*
 * Holds the identifiers, PDF value and permission flags shown on one detection report screen.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report

/**
 * With all defaults, reportId is 0 and fails the positive check, so isBound() is false even though
 * bindId also equals 0; reportId 7 with bindId 7 is bound.
 */
internal data class ZhongyunchuangReportState(
    val billId: Long = 0L,
    val reportId: Long = 0L,
    val bindId: Long = 0L,
    val pdf: String = "",
    val modifyAuthority: Boolean = true,
    val overviewAuth: Boolean = true,
) {
    /** 报告编号有效且与绑定编号一致时视为已绑定。 */
    fun isBound(): Boolean = reportId > 0L && bindId == reportId
}
