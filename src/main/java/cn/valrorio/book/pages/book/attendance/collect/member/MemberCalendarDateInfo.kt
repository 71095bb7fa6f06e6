/*
 * Holds a calendar date as full text plus its separate parts.
 */
package cn.valrorio.book.pages.book.attendance.collect.member

data class MemberCalendarDateInfo(
    val fullDate: String = "",
    val year: Int = 0,
    val month: String = "",
    val date: String = "",
    val day: Int = 0
)
