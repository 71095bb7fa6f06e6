package cn.valrorio.book.pages.book.car.battery_report_old

import cn.valrorio.common.services.bookService

// Falls back to the current book when the route carries no valid book id.
internal suspend fun batteryReportOverviewAuth(
    parsed: BatteryReportRouteState,
): Boolean = bookService.overviewAuth(parsed.bookId.takeIf { it > 0L } ?: bookService.bookId)
