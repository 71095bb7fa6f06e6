/*
 * Describes a place by region, title, address, coordinates and raw map data; every field defaults
 * to empty or zero.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

data class OutClockLocation(
    val province: String = "",
    val city: String = "",
    val title: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val tianditu: Map<String, Any?> = mapOf()
)
