package cn.valrorio.book.pages.book.car.insurance_policy

import cn.valrorio.common.services.bookService

// Uses the service's current book when the route carries no positive book id.
internal suspend fun overviewAuthCheck(routeState: InsurancePolicyRouteState): Boolean =
    bookService.overviewAuth(routeState.bookId.takeIf { it > 0L } ?: bookService.bookId)
