/*
 * Pairs an attendance location with an integer around value, which defaults to zero.
 */
package cn.valrorio.book.services

data class AttendanceAddress(
    val location: AttendanceLocation = AttendanceLocation(),
    val around: Int = 0
)
