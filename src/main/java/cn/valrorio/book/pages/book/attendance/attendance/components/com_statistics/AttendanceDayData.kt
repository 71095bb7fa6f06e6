package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

/**
 * 考勤天数据类，存储对应考勤概览信息。
 */
data class AttendanceDayData(
    val date: String = "",
    val clock: Int = 0,
    val all: Int = 0,
    val notClock: Int = 0,
    val miss: Int = 0,
    val out: Int = 0,
    val late: Int = 0,
    val leave: Int = 0,
    val absent: Int = 0,
    val approval: Int = 0
)
