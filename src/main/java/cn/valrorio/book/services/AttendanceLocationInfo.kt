/*
 * Holds lng, lat, title and address; each field has a default value.
 */
package cn.valrorio.book.services

data class AttendanceLocationInfo(
    val lng: Double = 0.0,
    val lat: Double = 0.0,
    val title: String = "",
    val address: String = ""
)
