/*
 * Forwards the source bill id to the service and returns its boolean result.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService

suspend fun refreshHecheFromServer(billService: BillService, sourceBillId: Long): Boolean = billService.refreshHecheFromServer(sourceBillId)
