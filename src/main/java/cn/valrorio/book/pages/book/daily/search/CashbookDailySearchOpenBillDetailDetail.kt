/*
 * Fetches the detail of one daily bill by its id and returns the service result unchanged.
 */
package cn.valrorio.book.pages.book.daily.search

import cn.valrorio.book.services.DailyBillDetailResult
import cn.valrorio.book.services.bookDailyBillService

private suspend fun loadBillDetail(targetBillId: Long): DailyBillDetailResult {
  return bookDailyBillService.getDailyDetail(targetBillId)
}
