package cn.valrorio.book.pages.book.attendance.askoff.askoff

/**
 * 请假页签项。
 * title 为显示文本，index 为页签序号。
 */
internal data class AskoffTabItem(
    val title: String,
    val index: Int
)
