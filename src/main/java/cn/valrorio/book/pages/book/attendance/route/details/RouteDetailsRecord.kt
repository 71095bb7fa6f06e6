/*
 * Bundles a record's id, location, status, time, image and remarks, each with an empty or zero
 * default.
 */
package cn.valrorio.book.pages.book.attendance.route.details

data class RouteDetailsRecord(
    val id: Long = 0L,
    val location: RouteDetailsLocation = RouteDetailsLocation(),
    val status: String = "",
    val time: String = "",
    val img: String = "",
    val remarks: String = ""
)
