/*
 * Saves the service's current bill through saveBill; the two functions differ only in the boolean
 * flag they pass, true or false.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillSaveResult
import cn.valrorio.book.services.BillService

suspend fun saveBillResult(billService: BillService): BillSaveResult = billService.saveBill(billService.bill, true)

suspend fun saveBillResult(billService: BillService): BillSaveResult {
  return billService.saveBill(billService.bill, false)
}
