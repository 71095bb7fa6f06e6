/*
 * Groups the route clock attendance settings; its one field has a default, so the no-argument
 * constructor works.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

internal data class RouteClockAttendanceSetting(
    val outSetting: RouteClockOutSetting = RouteClockOutSetting(),
)
