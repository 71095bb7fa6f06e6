/*
 * Asks bookService whether the overview is authorized, passing only the page's bookId.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.common.services.bookService

internal suspend fun checkOverviewAuth(pageParams: ClaimSettlementPageParams): Boolean {
    return bookService.overviewAuth(pageParams.bookId)
}
