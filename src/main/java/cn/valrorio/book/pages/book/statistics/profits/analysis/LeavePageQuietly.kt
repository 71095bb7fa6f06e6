/*
 * Reports leaving a page, swallowing any failure so no exception reaches the caller.
 */
package cn.valrorio.book.pages.book.statistics.profits.analysis

import cn.valrorio.common.services.systemService

internal suspend fun leavePageQuietly(visitId: Int) {
    try {
        systemService.leavePage(visitId)
    } catch (_: Throwable) {
        // 上报失败时忽略。
    }
}
