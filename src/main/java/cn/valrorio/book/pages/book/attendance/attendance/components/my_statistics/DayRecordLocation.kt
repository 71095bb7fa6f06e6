/*
 * Holds one clock-in location: address text, longitude and latitude, and a loosely typed tianditu
 * map. Every field defaults to empty or zero.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

internal data class DayRecordLocation(
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val tianditu: Map<String, Any?> = emptyMap(),
)
