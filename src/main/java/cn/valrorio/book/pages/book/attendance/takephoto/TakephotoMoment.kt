/*
 * Date, time and week text of one capture, each empty by default.
 */
package cn.valrorio.book.pages.book.attendance.takephoto

internal data class TakephotoMoment(
    val date: String = "",
    val time: String = "",
    val week: String = ""
)
