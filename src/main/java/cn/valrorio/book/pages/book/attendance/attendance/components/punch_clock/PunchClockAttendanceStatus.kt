/*
 * Pairs the on and off status nodes as one immutable value.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

/**
 * Both default to a new node, so neither is ever null.
 */
internal data class PunchClockAttendanceStatus(
    val on: PunchClockStatusNode = PunchClockStatusNode(),
    val off: PunchClockStatusNode = PunchClockStatusNode(),
)
