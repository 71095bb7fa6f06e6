/*
 * Immutable image string list plus remarks text, both empty by default.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

data class RouteClockReturnSnapshot(
    val imgList: List<String> = emptyList(),
    val remarks: String = ""
)
