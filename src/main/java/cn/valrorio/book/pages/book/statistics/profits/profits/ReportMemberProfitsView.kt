/*
 * Sends a "view" behavior log for member profit statistics, returning the outcome as a Result.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

import cn.valrorio.common.services.systemService

// 上报成员利润查看
suspend fun reportMemberProfitsView() = runCatching {
    systemService.reportBehaviorLog("查看", "成员利润统计")
}
