/*
 * Holds a punch-clock address with two coordinate pairs that default to zero, plus an untyped
 * tianditu map.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

internal data class PunchClockAddressLocation(
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val lng: Double = 0.0,
    val lat: Double = 0.0,
    val tianditu: Map<String, Any> = emptyMap()
)
