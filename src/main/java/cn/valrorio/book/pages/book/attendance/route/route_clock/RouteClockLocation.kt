/*
 * Holds one position's place names, address, coordinates and raw tianditu map; every field has an
 * empty or zero default.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

internal data class RouteClockLocation(
    val province: String = "",
    val city: String = "",
    val title: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val tianditu: Map<String, Any> = emptyMap(),
)
