/*
 * Fetches the requested page of sold bills, always asking the service for 20 items per page.
 */
package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.book.services.SoldBillListResult
import cn.valrorio.book.services.bookSoldBillService

internal suspend fun loadSoldBillList(nextPage: Int): SoldBillListResult =
    bookSoldBillService.getSoldList(nextPage, 20)
