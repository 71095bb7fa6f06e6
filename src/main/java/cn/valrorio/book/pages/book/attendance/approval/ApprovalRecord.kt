/*
 * Holds one record under approval: its location, time, image, remarks, type, out flag, and both a
 * current and a first status.
 */
package cn.valrorio.book.pages.book.attendance.approval

data class ApprovalRecord(
    val id: Long = 0,
    val location: ApprovalLocation = ApprovalLocation(),
    val status: String = "",
    val firstStatus: String = "",
    val time: String = "",
    val img: String = "",
    val remarks: String = "",
    val isOut: Boolean = false,
    val type: String = "",
    val isSet: Boolean = false//创建模式
)
