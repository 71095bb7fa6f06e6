/*
 * Groups one date's on and off clock events with a times count and an hour value kept as text.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

internal data class DayRecords(
    val date: String = "",
    val times: Int = 0,
    val hour: String = "0",
    val on: DayRecordNode = DayRecordNode(),
    val off: DayRecordNode = DayRecordNode(),
)
