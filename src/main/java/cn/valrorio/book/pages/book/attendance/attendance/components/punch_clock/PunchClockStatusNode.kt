package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

/**
 * 打卡状态结构。
 *
 * @property status 状态
 * @property clockTime 打卡时间
 */
internal data class PunchClockStatusNode(
    val status: String = "未打卡",
    val clockTime: String = "",
    val isOut: Boolean = false,
)
