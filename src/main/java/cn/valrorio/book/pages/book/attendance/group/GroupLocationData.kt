/*
 * Carries one location's title, address, two coordinate pairs and a tianditu map, all defaulting
 * to empty or zero.
 */
package cn.valrorio.book.pages.book.attendance.group

data class GroupLocationData(
    val title: String = "",
    val address: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val lng: Double = 0.0,
    val lat: Double = 0.0,
    val tianditu: Map<String, Any?> = mapOf()
)
