package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

/**
 * 管理者信息模型。
 */
internal data class AskoffRecordsManager(
    val userId: Long = 0L,
    val manager: Boolean = false,
    val role: String = "",
)
