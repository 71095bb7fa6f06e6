package cn.valrorio.book.pages.book.attendance.collect.my_collect

/**
 * 日历日期信息
 */
internal data class MyCollectCalendarDateInfo(
    /** 完整日期 */
    val fullDate: String = "",
    /** 年 */
    val year: Int = 0,
    /** 月 */
    val month: String = "",
    /** 日 */
    val date: String = "",
    val day: Int = 0
)
