/*
 * Sends a behavior log entry for a leave application; runCatching discards any exception.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff

import cn.valrorio.common.services.systemService

internal suspend fun reportAskoffApplyLog() {
    runCatching {
        systemService.reportBehaviorLog("申请", "请假")
    }
}
