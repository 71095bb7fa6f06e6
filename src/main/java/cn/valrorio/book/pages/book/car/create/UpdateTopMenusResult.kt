/*
 * Exposes billService.updateTopMenus as a suspending CoroutineScope extension; the scope receiver
 * is never used and is only needed to call it.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillOperationResult
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.CoroutineScope

class UpdateTopMenusResult(
    private val billService: BillService,
) {
    suspend fun CoroutineScope.invoke(): BillOperationResult = billService.updateTopMenus()
}
