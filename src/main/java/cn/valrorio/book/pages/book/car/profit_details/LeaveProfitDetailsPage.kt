/*
 * Reports leaving the given visit id; runCatching discards any failure, cancellation included.
 */
package cn.valrorio.book.pages.book.car.profit_details

import cn.valrorio.common.services.systemService

/**
 * 上报离开利润分配页面，忽略上报异常。
 */
 suspend fun leaveProfitDetailsPage(leavingId: Int) {
    runCatching { systemService.leavePage(leavingId) }
}
