/*
 * Holds an askoff asker's name, portrait and phone, each defaulting to empty text.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

internal data class PunchClockAskoffAsker(
    val name: String = "",
    val portrait: String = "",
    val phone: String = ""
)
