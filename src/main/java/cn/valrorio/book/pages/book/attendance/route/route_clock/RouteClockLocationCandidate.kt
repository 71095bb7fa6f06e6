/*
 * Immutable value holding one location's province, city, address, longitude, latitude and a
 * tianditu map, each with a default.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

data class RouteClockLocationCandidate(
    val province: String = "",
    val city: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val tianditu: Map<String, Any?> = emptyMap()
)
