/*
 * Sends one behavior log entry for a leave request.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records

import cn.valrorio.common.services.getSystemService

/**
 * 上报请假相关行为日志。
 */
private suspend fun reportAskoffRequestLog() {
    // Any thrown failure is discarded, so the caller never sees it.
    runCatching {
        getSystemService().reportBehaviorLog("申请", "请假")
    }
}
