/*
 * Logs a delete behaviour for the investment-bill category.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import cn.valrorio.common.services.systemService

/** 上报删除投资款行为日志 */
internal suspend fun reportDeleteBehavior() {
    systemService.reportBehaviorLog("删除", "投资款")
}
