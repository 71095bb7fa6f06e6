/*
 * Holds one askoff record: asker, approver, dates, reason, remarks, days, status, images and
 * timestamps.
 */
package cn.valrorio.book.pages.book.attendance.askoff.approval

/**
 * Every field has a default, so AskoffInfo() builds a placeholder with id 0.
 */
data class AskoffInfo(
    val id: Long = 0,
    val asker: AskoffUser = AskoffUser(),
    val approver: AskoffUser = AskoffUser(),
    val startDate: String = "",
    val endDate: String = "",
    val reason: String = "",
    val remarks: String = "",
    val days: Double = 0.0,
    val status: Int = 0,
    val imgList: List<String> = listOf(),
    val createTime: String = "",
    val approvalTime: String = ""
)
