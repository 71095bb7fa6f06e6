/*
 * Hands an untyped sort payload to the bill service and returns its operation result unchanged.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillOperationResult
import cn.valrorio.book.services.BillService

suspend fun updateBillMenuSort(billService: BillService, payload: Any): BillOperationResult = billService.updateBillMenuSort(payload)
