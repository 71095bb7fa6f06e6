/*
 * Pairs an address string with coordinate details; all fields have defaults.
 */
package cn.valrorio.book.services

data class AttendanceLocation(
    val address: String = "",
    val location: AttendanceLocationInfo = AttendanceLocationInfo()
)
