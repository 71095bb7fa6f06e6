/*
 * Fetches page nextPage of sold bills, twenty per page. Each further page needs a new instance
 * built with its number.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

import cn.valrorio.book.services.SoldBillListResult
import cn.valrorio.book.services.bookSoldBillService
import kotlinx.coroutines.CoroutineScope

private class LoadMoreResult(
  private val nextPage: Int,
) {
  suspend operator fun invoke(scope: CoroutineScope): SoldBillListResult {
    return bookSoldBillService.getSoldList(nextPage, 20)
  }
}
