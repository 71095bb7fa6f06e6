/*
 * Logs a view behavior event and returns any thrown exception as a failed Result.
 */
package cn.valrorio.book.pages.book.customer.analysis

import cn.valrorio.common.services.getSystemService

private suspend fun reportConversionRateView(): Result<Unit> = runCatching {
    getSystemService().reportBehaviorLog("查看", "客户转化率")
}
