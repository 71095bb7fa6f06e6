package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

/**
 * 统计成员条目类
 */
data class ComStatisticsMemberStatisticItem(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val late: Double = 0.0,
    val leave: Double = 0.0,
    val miss: Double = 0.0,
    val askoff: Double = 0.0,
    val absent: Double = 0.0,
    val out: Double = 0.0,
    val approval: Double = 0.0,
    val askoffAppr: Double = 0.0,
)
