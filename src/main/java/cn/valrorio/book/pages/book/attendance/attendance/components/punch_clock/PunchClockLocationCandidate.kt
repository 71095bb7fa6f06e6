/*
 * Location fields without a title; all default to empty strings, zero coordinates and an empty
 * tianditu map.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

data class PunchClockLocationCandidate(
    val province: String = "",
    val city: String = "",
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val tianditu: Map<String, Any?> = emptyMap(),
)
