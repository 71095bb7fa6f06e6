/*
 * Immutable value for one candidate location: province, city, address text, longitude and
 * latitude, plus a tianditu map.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

/**
 * Every field has a default, so a no-argument instance has empty text, 0.0 coordinates and an
 * empty map.
 */
internal data class OutClockLocationCandidate(
    val province: String = "",
    val city: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val tianditu: Map<String, Any> = emptyMap()
)
