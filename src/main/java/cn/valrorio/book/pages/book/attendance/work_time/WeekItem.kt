package cn.valrorio.book.pages.book.attendance.work_time

/** 星期选项。 */
internal data class WeekItem(val key: String, val name: String, val selected: Boolean)
