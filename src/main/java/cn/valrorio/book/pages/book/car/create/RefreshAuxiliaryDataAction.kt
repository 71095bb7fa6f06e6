/*
 * Exposes the auxiliary-data refresh alone as a suspend callback that returns BillService's
 * Boolean result.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService

import kotlinx.coroutines.CoroutineScope

/** 构造时绑定服务；调用时刷新页面辅助数据。 */
class RefreshAuxiliaryDataAction(
    private val billService: BillService,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // Uses the same flag value, 7, as the concurrent refresh in LoadCreateBillPageAction.
        return billService.refreshPageAuxiliaryData(7)
    }
}
