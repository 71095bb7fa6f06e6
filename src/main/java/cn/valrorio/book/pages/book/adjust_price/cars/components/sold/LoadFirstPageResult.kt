/*
 * Fetches the first page of sold bills, twenty per page, from bookSoldBillService and returns the
 * result as is.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

import cn.valrorio.book.services.SoldBillListResult
import cn.valrorio.book.services.bookSoldBillService
import kotlinx.coroutines.CoroutineScope

private class LoadFirstPageResult {
  suspend operator fun invoke(scope: CoroutineScope): SoldBillListResult {
    return bookSoldBillService.getSoldList(1, 20)
  }
}
