package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillSaveResult
import cn.valrorio.book.services.BillService

suspend fun saveBillResult(billService: BillService): BillSaveResult {
  // Saves the service's current bill, passing false as the second argument.
  return billService.saveBill(billService.bill, false)
}
