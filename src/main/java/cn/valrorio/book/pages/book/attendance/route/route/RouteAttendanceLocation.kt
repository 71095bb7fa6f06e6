/*
 * Same fields as the details location: address, title, raw tianditu map and two coordinate pairs,
 * each defaulting to empty or zero.
 */
package cn.valrorio.book.pages.book.attendance.route.route

data class RouteAttendanceLocation(
    val address: String = "",
    val title: String = "",
    val tianditu: Map<String, Any?> = emptyMap(),
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val lng: Double = 0.0,
    val lat: Double = 0.0
)
