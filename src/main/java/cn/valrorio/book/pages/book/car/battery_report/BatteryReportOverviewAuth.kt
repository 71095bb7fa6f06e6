/*
 * Asks the book service for overview authorization. It uses the route's book id when that id is
 * positive; for example, a book id of 0 falls back to the service's bookId.
 */
package cn.valrorio.book.pages.book.car.battery_report

import cn.valrorio.common.services.bookService

internal suspend fun batteryReportOverviewAuth(parsed: BatteryReportRouteState): Boolean {
    return bookService.overviewAuth(
        parsed.bookId.takeIf { it > 0L } ?: bookService.bookId,
    )
}
