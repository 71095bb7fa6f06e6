/*
 * Passes the bill service's export data straight through as a key-value map.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService

suspend fun exportBillData(billService: BillService): Map<String, Any> = billService.getExportData()
