/*
 * Pairs a punch-clock location with an around value, which defaults to zero.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

internal data class PunchClockAttendanceAddress(
    val location: PunchClockAddressLocation = PunchClockAddressLocation(),
    val around: Double = 0.0
)
