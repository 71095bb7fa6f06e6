package cn.valrorio.book.pages.book.attendance.askoff.records

/**
 * 请假记录 Tab 项模型：描述 Tab 文本与索引。
 */
internal data class AskoffRecordsTabItem(
    val title: String,
    val index: Int,
)
