/*
 * Reads the bill held by billService and saves it with false as the flag, returning saveBill's
 * result as is.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.book.services.BillSaveResult
import cn.valrorio.book.services.BillService

internal suspend fun saveAndShareResult(billService: BillService): BillSaveResult {
    return billService.saveBill(billService.getBill(), false)
}
