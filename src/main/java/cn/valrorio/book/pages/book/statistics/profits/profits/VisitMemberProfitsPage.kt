/*
 * Asks the system service to record a visit to page 17 and returns its Int result.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

import cn.valrorio.common.services.systemService

// 记录页面访问，失败时返回 0
suspend fun visitMemberProfitsPage(): Int {
    return runCatching {
        systemService.visitPage(17)
    }.getOrDefault(0)
}
