/*
 * Immutable pair of flags, ifTakephoto and ifRemarks, both false unless given.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

data class RouteClockOutSetting(
    val ifTakephoto: Boolean = false,
    val ifRemarks: Boolean = false,
)
