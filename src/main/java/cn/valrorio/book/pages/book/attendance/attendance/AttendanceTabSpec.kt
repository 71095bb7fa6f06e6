package cn.valrorio.book.pages.book.attendance.attendance

/**
 * 考勤Tab定义
 *
 * @property index 索引
 * @property title 标题
 * @property badgeCount 徽章数字
 */
internal data class AttendanceTabSpec(
    val index: Int,
    val title: String,
    val badgeCount: Int = 0
)
