/*
 * Holds integer attendance counts that default to zero, plus a raw map that defaults to empty.
 */
package cn.valrorio.book.services

data class AttendanceStats(
    val totalDays: Int = 0,
    val normalDays: Int = 0,
    val lateDays: Int = 0,
    val earlyLeaveDays: Int = 0,
    val absentDays: Int = 0,
    val raw: Map<String, Any?> = emptyMap(),
)
