/*
 * Loads the daily persons as filter references and returns the service result unchanged.
 */
package cn.valrorio.book.pages.book.daily.search

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyPersonFilterRef

private suspend fun loadDailyPersons(): List<DailyPersonFilterRef> {
  return bookDailyBillService.getDailyPersons()
}
