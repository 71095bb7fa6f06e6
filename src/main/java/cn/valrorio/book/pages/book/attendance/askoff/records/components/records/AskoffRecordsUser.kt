package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

/**
 * 用户基础信息模型。
 */
internal data class AskoffRecordsUser(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val phone: String = "",
)
