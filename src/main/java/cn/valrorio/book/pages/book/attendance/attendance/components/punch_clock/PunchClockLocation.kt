/*
 * Holds a punch location: place names, coordinates and a tianditu map; defaults give an empty
 * location at 0,0.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

data class PunchClockLocation(
    val province: String = "",
    val city: String = "",
    val title: String = "",
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val tianditu: Map<String, Any?> = emptyMap(),
)
