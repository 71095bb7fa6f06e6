/*
 * Fetches the requested page of daily bills, twenty per page.
 */
package cn.valrorio.book.pages.book.daily.search

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.bookDailyBillService

internal suspend fun loadMoreResult(nextPage: Int): DailyBillListResult {
  // This uses the same page size as the first-page load, so page numbers line up.
  return bookDailyBillService.getDailyList(nextPage, 20)
}
