/*
 * Calls visitPage(20), returning 0 on any failure instead of throwing.
 */
package cn.valrorio.book.pages.book.statistics.profits.analysis

import cn.valrorio.common.services.systemService

internal suspend fun visitPageCount(): Int {
    return try {
        systemService.visitPage(20)
    } catch (_: Throwable) {
        0
    }
}
