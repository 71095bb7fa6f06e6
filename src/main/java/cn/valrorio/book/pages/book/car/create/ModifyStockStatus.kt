/*
 * Changes the bill's status to a fixed stock value via BillService, returning success.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService

suspend fun modifyStockStatus(billService: BillService): Boolean {
  return billService.modifyStatus("库存")
}
