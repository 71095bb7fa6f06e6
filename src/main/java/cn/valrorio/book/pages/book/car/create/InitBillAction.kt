/*
 * Wraps bill initialization as a suspend callback that passes the route parameters fixed at
 * construction to BillService.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail

import kotlinx.coroutines.CoroutineScope

/** 构造时绑定服务和路由参数；调用时用路由参数初始化账单。 */
class InitBillAction(
    private val billService: BillService,
    private val pageParams: Map<String, Any?>,
) : suspend (CoroutineScope) -> BillDetail? {
    override suspend fun invoke(scope: CoroutineScope): BillDetail? {
        // A null result from init is returned to the caller unchanged.
        return billService.init(pageParams)
    }
}
