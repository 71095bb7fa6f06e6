/*
 * Weekly work schedule; the defaults give five weekdays, 09:00 to 18:00.
 */
package cn.valrorio.book.pages.book.attendance.group

internal data class GroupWorkTimeData(
    val week: List<String> = listOf("一", "二", "三", "四", "五"),
    val start: String = "09:00",
    val end: String = "18:00"
)
