/*
 * Bundles an item's id, location, time, image, remarks and status with a raw key-value map, each
 * defaulting to empty or zero.
 */
package cn.valrorio.book.pages.book.attendance.route.route

data class RouteAttendanceItem(
    val id: Long = 0L,
    val location: RouteAttendanceLocation = RouteAttendanceLocation(),
    val time: String = "",
    val img: String = "",
    val remarks: String = "",
    val status: String = "",
    val raw: Map<String, Any?> = emptyMap()
)
