package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

/**
 * 上班时间
 *
 * @property week 星期
 * @property start 打卡开始时间
 * @property end 打卡结束时间
 */
internal data class PunchClockWorkTime(
    val week: List<String> = emptyList(),
    val start: String = "",
    val end: String = "",
)
