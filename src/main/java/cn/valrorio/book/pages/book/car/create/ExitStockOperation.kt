/*
 * Toggles the bill's exit-stock status through BillService and returns its operation result
 * unchanged.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillOperationResult
import cn.valrorio.book.services.BillService

internal suspend fun exitStockOperation(billService: BillService): BillOperationResult {
    return billService.switchExitStatus()
}
